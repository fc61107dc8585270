/*
 * Boots ExampleApplication and checks where rows land. Before each test, clear() empties every
 * physical table of t_order and t_item through each data source's own pool. The helpers read the
 * rule's data nodes from the injected ShardingDataSource. landed() then queries each node
 * directly, bypassing routing, to show which physical tables hold an id. Tests that need other
 * settings start a second context whose command-line arguments override the configured properties.
 */
package com.jl.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.jl.ExampleApplication;
import com.jl.mapper.Order;
import com.jl.mapper.OrderMapper;
import com.zaxxer.hikari.HikariDataSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource.ShardingDataSource;
import org.apache.shardingsphere.underlying.common.rule.DataNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs the example back end against the MariaDB databases of schema.sql.
 */
@SpringBootTest(classes = ExampleApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class JLSharDingDataSourceConfigurationTest {
    /**
     * The sharding data source; getDataSourceMap gives the per-data-source pools under it.
     */
    @Autowired
    private ShardingDataSource dataSource;
    @Autowired
    private OrderMapper mapper;
    @Autowired
    private PlatformTransactionManager shardingTransactionManagerLOCAL;

    @BeforeEach
    void clear() {
        for (String logicTable : List.of("t_order", "t_item")) {
            for (DataNode node : nodes(logicTable)) {
                // Runs against the physical table name on its own pool, so no sharding rule takes
                // part.
                pool(node).update("delete from " + node.getTableName());
            }
        }
    }

    @Test
    void dataSourcesBecomePoolsAndTablesBecomeDataNodes() {
        assertThat(((HikariDataSource) dataSource.getDataSourceMap().get("ds1")).getJdbcUrl()).startsWith("jdbc:mysql://127.0.0.1:3306/jl_ds1?");
        // Nodes come table by table, each table across ds0 and then ds1.
        assertThat(nodes("t_order")).extracting(JLSharDingDataSourceConfigurationTest::name)
                .containsExactly("ds0.t_order_0", "ds1.t_order_0", "ds0.t_order_1", "ds1.t_order_1");
        // t_item lives only on ds1, spread over three physical tables.
        assertThat(nodes("t_item")).extracting(JLSharDingDataSourceConfigurationTest::name)
                .containsExactly("ds1.t_item_0", "ds1.t_item_1", "ds1.t_item_2");
    }

    @Test
    void inlineRulesPickDataSourceAndTable() {
        mapper.insert(new Order(2L, 1L, "NEW"));
        mapper.insert(new Order(3L, 4L, "NEW"));
        // Order 2 with user 1 lands in ds1.t_order_0, and order 3 with user 4 lands in
        // ds0.t_order_1. So the data source follows user_id % 2 and the table follows order_id %
        // 2.
        assertThat(landed("t_order", 2)).containsExactly("ds1.t_order_0");
        assertThat(landed("t_order", 3)).containsExactly("ds0.t_order_1");
    }

    @Test
    void algorithmClassRoutesEqualsAndBetween() {
        // Sends plain SQL through the sharding layer, bypassing MyBatis.
        JdbcTemplate sharding = new JdbcTemplate(dataSource);
        for (long id = 1; id <= 4; id++) {
            sharding.update("insert into t_item (item_id) values (?)", id);
        }
        // algorithm-class-value 3 reaches the String constructor: 4 % 3 is 1, not 4 % 2
        assertThat(landed("t_item", 4)).containsExactly("ds1.t_item_1");
        // An equality condition goes to the precise doSharding, and a between goes to the range
        // doSharding.
        assertThat(sharding.queryForList("select item_id from t_item where item_id = ?", Long.class, 2L)).containsExactly(2L);
        assertThat(sharding.queryForList("select item_id from t_item where item_id between ? and ? order by item_id", Long.class, 2L, 3L))
                .containsExactly(2L, 3L);
    }

    @Test
    void algorithmClassOnBaseRuleAndWithoutValue() {
        String table = "--jl.sharding.table[0].";
        String algorithm = "algorithm-class=com.jl.ModShardingAlgorithm";
        // count 1 on the data sources picks ds0 for user 3; the table rule's default count 2 picks t_order_1
        try (ConfigurableApplicationContext context = start(table + "logic-table=t_order",
                table + "physics-table=t_order_0,t_order_1", table + "rule.base-rule.column=user_id",
                table + "rule.base-rule." + algorithm, table + "rule.base-rule.algorithm-class-value=1",
                table + "rule.table-rule.column=order_id", table + "rule.table-rule." + algorithm)) {
            // 3 % 1 = 0 gives ds0 and 5 % 2 = 1 gives t_order_1.
            context.getBean(OrderMapper.class).insert(new Order(5L, 3L, "NEW"));
            assertThat(landed("t_order", 5)).containsExactly("ds0.t_order_1");
        }
    }

    @Test
    void mapperCrudRunsOverShards() {
        mapper.insert(new Order(7L, 3L, "NEW"));
        // A null userId is left out of the SET clause under MyBatis-Plus' default not-null field
        // strategy, so only status changes. The WHERE clause has only order_id, so routing reaches
        // every data source's t_order_1.
        mapper.updateById(new Order(7L, null, "PAID"));
        assertThat(mapper.selectById(7L).getStatus()).isEqualTo("PAID");
        mapper.deleteById(7L);
        // selectList(null) merges all four physical tables, so an empty result means the delete
        // found the row.
        assertThat(mapper.selectList(null)).isEmpty();
    }

    @Test
    void selectPageCountsAndPagesAcrossShards() {
        for (long id = 1; id <= 5; id++) {
            // Orders 1 to 5 get user ids 0, 1, 1, 2 and 2.
            mapper.insert(new Order(id, id / 2, "NEW"));
        }
        // Page 2 of size 2: the count query sums all shards to 5, and the merged rows sorted by
        // order_id skip 1 and 2, leaving 3 and 4.
        Page<Order> page = mapper.selectPage(new Page<>(2, 2), new QueryWrapper<Order>().orderByAsc("order_id"));
        assertThat(page.getTotal()).isEqualTo(5);
        assertThat(page.getRecords()).extracting(Order::getOrderId).containsExactly(3L, 4L);
    }

    @Test
    void sqlLogsOnlyWhenSet(CapturedOutput output) {
        mapper.selectCount(null);
        assertThat(output.getOut()).doesNotContain("Logic SQL:").doesNotContain("Preparing:");
        // log=false still turns on MyBatis' log, because only a null value leaves it off.
        try (ConfigurableApplicationContext context = start("--jl.sharding.sql-show=true", "--jl.mybatis-plus.log=false")) {
            context.getBean(OrderMapper.class).selectCount(null);
        }
        assertThat(output.getOut()).contains("Logic SQL:", "Actual SQL:", "Preparing:");
    }

    @Test
    void localTransactionRollsBackAndCommitsOnBothDataSources() {
        TransactionTemplate transaction = new TransactionTemplate(shardingTransactionManagerLOCAL);
        // Order 1 with user 0 goes to ds0 and order 3 with user 1 goes to ds1, both in t_order_1,
        // so one transaction spans both data sources.
        Runnable writeOnBoth = () -> {
            mapper.insert(new Order(1L, 0L, "NEW"));
            mapper.insert(new Order(3L, 1L, "NEW"));
        };
        // The exception escapes the callback, so TransactionTemplate rolls back and then rethrows
        // it.
        assertThatThrownBy(() -> transaction.executeWithoutResult(status -> {
            writeOnBoth.run();
            throw new IllegalStateException("fail");
        })).hasMessage("fail");
        // landed reads through separate pools, so empty results show that the rollback reached
        // each data source.
        assertThat(landed("t_order", 1)).isEmpty();
        assertThat(landed("t_order", 3)).isEmpty();
        transaction.executeWithoutResult(status -> writeOnBoth.run());
        assertThat(landed("t_order", 1)).containsExactly("ds0.t_order_1");
        assertThat(landed("t_order", 3)).containsExactly("ds1.t_order_1");
    }

    /**
     * Builds a separate context without calling ExampleApplication.main, so nothing is seeded;
     * callers close it with try-with-resources.
     */
    private static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(ExampleApplication.class).run(args);
    }

    private List<DataNode> nodes(String logicTable) {
        // The data nodes expanded from the logic table's rule, in the rule's order.
        return dataSource.getRuntimeContext().getRule().getTableRule(logicTable).getActualDataNodes();
    }

    private static String name(DataNode node) {
        return node.getDataSourceName() + "." + node.getTableName();
    }

    /** A data source's own pool, not the sharding one. */
    private JdbcTemplate pool(DataNode node) {
        return new JdbcTemplate(dataSource.getDataSourceMap().get(node.getDataSourceName()));
    }

    /** The physical tables, read through their own pools, that hold the row with this id (t_order: order_id). */
    private List<String> landed(String logicTable, long id) {
        List<String> result = new ArrayList<>();
        for (DataNode node : nodes(logicTable)) {
            // substring(2) drops the "t_" prefix, so t_order queries order_id and t_item queries
            // item_id.
            String sql = "select count(*) from " + node.getTableName() + " where " + logicTable.substring(2) + "_id = ?";
            if (pool(node).queryForObject(sql, Long.class, id) > 0) {
                result.add(name(node));
            }
        }
        return result;
    }
}
