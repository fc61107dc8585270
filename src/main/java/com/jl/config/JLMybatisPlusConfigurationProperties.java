/*
 * Binds jl.mybatis-plus.log as a boxed Boolean, so it stays null when unset; the test sets it to
 * false to see MyBatis' SQL log.
 */
package com.jl.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * jl.mybatis-plus settings: any non-null log turns on MyBatis' stdout SQL log.
 */
@Data
@Component
@ConfigurationProperties(prefix = "jl.mybatis-plus")
public class JLMybatisPlusConfigurationProperties {
    private Boolean log;
}
