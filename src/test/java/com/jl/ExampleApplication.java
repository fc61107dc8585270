/*
 * Starts the Spring context and closes it when main returns. It seeds t_order with orders 1 to 4
 * only when the count over all shards is zero, so a rerun adds no duplicates. It then reads every
 * row back through the sharding layer.
 */
package com.jl;

import com.jl.mapper.Order;
import com.jl.mapper.OrderMapper;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The example back end: it picks up JLSharDingDataSourceConfiguration by scanning com.jl, writes
 * a few orders when t_order is empty and prints the rows that its mapper reads.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            OrderMapper mapper = context.getBean(OrderMapper.class);
            if (mapper.selectCount(null) == 0) {
                for (long id = 1; id <= 4; id++) {
                    // Integer division gives user ids 0, 1, 1 and 2 for orders 1 to 4, so both
                    // user_id and order_id take even and odd values.
                    mapper.insert(new Order(id, id / 2, "NEW"));
                }
            }
            mapper.selectList(null).forEach(System.out::println);
        }
    }
}
