/*
 * Holds the jl.sharding settings, which Spring Boot binds from kebab-case keys such as
 * table[0].rule.base-rule.algorithm-class. Each DataSource entry ends up as its own Hikari pool.
 * Each Table is expanded over its data sources and comma-separated physical tables into data
 * nodes, as the test asserts.
 */
package com.jl.config;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * jl.sharding settings: the data sources, the sharded tables and their rules.
 */
@Data
@Component
@ConfigurationProperties(prefix = "jl.sharding")
public class JLSharDingDataSourceConfig {
    private List<DataSource> dataSource;
    private List<Table> table;
    /**
     * When true, ShardingSphere prints "Logic SQL:" and "Actual SQL:" lines for every statement.
     */
    private Boolean sqlShow;

    @Data
    public static class DataSource {
        private String dataSourceName;
        /** Empty means 127.0.0.1. */
        private String ip;
        /** None means 3306. */
        private Integer port;
        private String baseName;
        /** The user. */
        private String name;
        private String password;
    }

    @Data
    public static class Table {
        /**
         * The name that SQL uses, such as t_order, which is routed to the physical tables below.
         */
        private String logicTable;
        /** Physical tables, comma separated, such as t_order_0,t_order_1. */
        private String physicsTable;
        /** Data sources, comma separated; empty means every data source. */
        private String dataSourceName;
        private Rule rule;

        @Data
        public static class Rule {
            /** Picks the data source; none means no strategy. */
            private ShardingRule baseRule;
            /** Picks the physical table; none means no strategy. */
            private ShardingRule tableRule;

            @Data
            public static class ShardingRule {
                /**
                 * The sharding column whose value reaches the algorithm, such as user_id for
                 * baseRule and order_id for tableRule.
                 */
                private String column;
                /** An inline expression, used when algorithmClass is not set. */
                private String algorithm;
                /**
                 * A fully qualified class such as com.jl.ModShardingAlgorithm; its no-argument
                 * constructor is used when algorithmClassValue is unset.
                 */
                private String algorithmClass;
                /** When set, handed to the algorithm class' String constructor. */
                private String algorithmClassValue;
            }
        }
    }
}
