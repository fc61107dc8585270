/*
 * Builds the sharded persistence stack from bound configuration objects. dataSource() opens one
 * Hikari MySQL pool per configured entry and turns each table entry into a ShardingSphere table
 * rule, using inline expressions or reflectively loaded algorithm classes, then wraps everything
 * in a single sharding DataSource. The MyBatis-Plus session factory and the local transaction
 * manager both take that bean by qualifier, and every mapper in a package ending in "mapper" is
 * bound to the session factory.
 */
package com.jl.config;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.extension.plugins.PaginationInterceptor;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.logging.stdout.StdOutImpl;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.shardingsphere.api.config.sharding.ShardingRuleConfiguration;
import org.apache.shardingsphere.api.config.sharding.TableRuleConfiguration;
import org.apache.shardingsphere.api.config.sharding.strategy.InlineShardingStrategyConfiguration;
import org.apache.shardingsphere.api.config.sharding.strategy.StandardShardingStrategyConfiguration;
import org.apache.shardingsphere.api.sharding.standard.PreciseShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.standard.RangeShardingAlgorithm;
import org.apache.shardingsphere.shardingjdbc.api.ShardingDataSourceFactory;
import org.apache.shardingsphere.transaction.core.TransactionType;
import org.apache.shardingsphere.transaction.core.TransactionTypeHolder;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.StringUtils;

@Configuration
@MapperScan(basePackages = "**.mapper", sqlSessionFactoryRef = "shardingSqlSessionFactory")
public class JLSharDingDataSourceConfiguration {



    /**
     * Supplies the data source list, the table rules and the SQL logging flag; dataSource() writes
     * a default data source list into its table entries.
     */
    private JLSharDingDataSourceConfig jlSharDingDataSourceConfig;
    /**
     * Only consulted for the log setting; may be null.
     */
    private JLMybatisPlusConfigurationProperties jlMybatisPlusConfigurationProperties;

    @Bean(name = "shardingDataSource")
    public DataSource dataSource() throws Exception {
        //目前只支持LOCAL
        TransactionTypeHolder.set(TransactionType.LOCAL);
        Map<String, DataSource> dataSourceMap = new HashMap<>();
        List<JLSharDingDataSourceConfig.DataSource> dataSources = jlSharDingDataSourceConfig.getDataSource();
        StringBuffer nameStr = new StringBuffer();
        for (int i = 0; i < dataSources.size(); i++) {
            JLSharDingDataSourceConfig.DataSource dataSource = dataSources.get(i);
            HikariDataSource hikariDataSource = new HikariDataSource();
            String url = String.format("jdbc:mysql://%s:%d/%s?useUnicode=true&characterEncoding=UTF-8&zeroDateTimeBehavior=convertToNull&allowMultiQueries=true"
                    , StringUtils.isEmpty(dataSource.getIp()) ? "127.0.0.1" : dataSource.getIp()
                    , (dataSource.getPort() == null ? 3306 : dataSource.getPort())
                    , dataSource.getBaseName());
            hikariDataSource.setJdbcUrl(url);
            hikariDataSource.setDriverClassName("com.mysql.cj.jdbc.Driver");
            hikariDataSource.setUsername(dataSource.getName());
            hikariDataSource.setPassword(dataSource.getPassword());
            // Keys in this map are the names that table rules refer to, so a duplicate
            // dataSourceName silently replaces the earlier pool.
            dataSourceMap.put(dataSource.getDataSourceName()
                    , hikariDataSource);
            nameStr.append(dataSource.getDataSourceName() + ",");
        }
        // Comma-joined list of every data source name, e.g. "ds0,ds1", used as the default for
        // tables that name none.
        String namestring = nameStr.toString().substring(0, nameStr.toString().length() - 1);
        ShardingRuleConfiguration shardingRuleConfig = new ShardingRuleConfiguration();
        List<JLSharDingDataSourceConfig.Table> tables = jlSharDingDataSourceConfig.getTable();
        for (JLSharDingDataSourceConfig.Table table : tables) {
            StringBuffer stringBuffer = new StringBuffer();
            String[] physicsTable = table.getPhysicsTable().split(",");
            if (StringUtils.isEmpty(table.getDataSourceName())) {
                // Writes the default back into the config object, so after this call the table
                // entry reports all data sources.
                table.setDataSourceName(namestring);
            }
            String[] dataSourceStr = table.getDataSourceName().split(",");
            // Builds the actual data nodes as a cross product ordered by table first: tables
            // "t_0,t_1" with sources "ds0,ds1" give "ds0.t_0,ds1.t_0,ds0.t_1,ds1.t_1".
            for (String physicsTableName : physicsTable) {
                for (String dataSourceName : dataSourceStr) {
                    stringBuffer.append(dataSourceName + "." + physicsTableName + ",");
                }
            }
            String substring = stringBuffer.toString().substring(0, stringBuffer.toString().length() - 1);

            TableRuleConfiguration tableRuleConfiguration = new TableRuleConfiguration(table.getLogicTable(), substring);
            // Each table must carry a rule object; a null rule fails on the next line.
            JLSharDingDataSourceConfig.Table.Rule rule = table.getRule();
            // StringUtils.isEmpty on a non-String object is just a null check, so this branch runs
            // whenever a database rule is present.
            if (!StringUtils.isEmpty(rule.getBaseRule())) {
                // No class name means the algorithm field is treated as an inline expression
                // evaluated against the sharding column.
                if (rule.getBaseRule().getAlgorithmClass() == null) {
                    tableRuleConfiguration.setDatabaseShardingStrategyConfig(new InlineShardingStrategyConfiguration(rule.getBaseRule().getColumn(), rule.getBaseRule().getAlgorithm()));
                } else {
                    Class<?> clazz = Class.forName(rule.getBaseRule().getAlgorithmClass());
                    // With algorithmClassValue set, the class needs a public constructor taking
                    // one String; otherwise a no-arg constructor is used.
                    Object obj = rule.getBaseRule().getAlgorithmClassValue() != null ? clazz.getConstructor(String.class).newInstance(rule.getBaseRule().getAlgorithmClassValue()) : clazz.newInstance();
                    // The same instance is cast to both interfaces, so the class must implement
                    // both PreciseShardingAlgorithm and RangeShardingAlgorithm or a
                    // ClassCastException stops startup.
                    PreciseShardingAlgorithm preciseShardingAlgorithm = (PreciseShardingAlgorithm) obj;
                    RangeShardingAlgorithm rangeShardingAlgorithm = (RangeShardingAlgorithm) obj;
                    tableRuleConfiguration.
                            setDatabaseShardingStrategyConfig
                                    (new StandardShardingStrategyConfiguration
                                            (rule.getBaseRule().getColumn()
                                                    , preciseShardingAlgorithm
                                                    , rangeShardingAlgorithm));
                }
            }
            // Same two-way choice as the database rule, applied to choosing the physical table
            // within a data source; either rule may be absent independently.
            if (!StringUtils.isEmpty(rule.getTableRule())) {
                if (rule.getTableRule().getAlgorithmClass() == null) {
                    tableRuleConfiguration.setTableShardingStrategyConfig(new InlineShardingStrategyConfiguration(rule.getTableRule().getColumn(), rule.getTableRule().getAlgorithm()));
                } else {
                    Class<?> clazz = Class.forName(rule.getTableRule().getAlgorithmClass());
                    Object obj;
                    if (rule.getTableRule().getAlgorithmClassValue() != null) {
                        Constructor con = clazz.getConstructor(String.class);
                        obj = con.newInstance(rule.getTableRule().getAlgorithmClassValue());
                    } else {
                        obj = clazz.newInstance();
                    }
                    PreciseShardingAlgorithm preciseShardingAlgorithm = (PreciseShardingAlgorithm) obj;
                    RangeShardingAlgorithm rangeShardingAlgorithm = (RangeShardingAlgorithm) obj;
                    tableRuleConfiguration.
                            setTableShardingStrategyConfig
                            (new StandardShardingStrategyConfiguration
                                    (rule.getTableRule().getColumn()
                                            , preciseShardingAlgorithm
                                            , rangeShardingAlgorithm));
                }
            }
            // Rules are added in config order; a table without any rule still gets its data nodes
            // registered.
            shardingRuleConfig.getTableRuleConfigs().add(tableRuleConfiguration);
        }
        Properties properties = new Properties();
        Boolean sqlShow = jlSharDingDataSourceConfig.getSqlShow();
        properties.
                setProperty("sql.show", sqlShow != null && sqlShow ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        return ShardingDataSourceFactory.createDataSource(dataSourceMap, shardingRuleConfig, properties);
    }

    @Bean(name = "shardingSqlSessionFactory")
    public SqlSessionFactory sqlSessionFactorySharding(@Qualifier("shardingDataSource") DataSource dataSource) throws Exception {
        SqlSessionFactoryBean sessionFactoryBean = new SqlSessionFactoryBean();
        MybatisConfiguration configuration = new MybatisConfiguration();
        // The pagination interceptor lets MyBatis-Plus page queries against the logic tables.
        configuration.addInterceptor(new PaginationInterceptor());
        // Any non-null log value, including one meant as off, switches MyBatis logging to standard
        // output.
        if (jlMybatisPlusConfigurationProperties!=null&& jlMybatisPlusConfigurationProperties.getLog() != null) {
            configuration.setLogImpl(StdOutImpl.class);
        }
        sessionFactoryBean.setConfiguration(configuration);
        sessionFactoryBean.setDataSource(dataSource);
        // Builds the factory right away from the assembled configuration rather than leaving the
        // FactoryBean to Spring.
        return sessionFactoryBean.getObject();
    }

    @Bean(name = "shardingTransactionManagerLOCAL")
    public PlatformTransactionManager transactionManagerLocal(@Qualifier("shardingDataSource") DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    /**
     * 注入分片数据源的配置
     *
     * @param jlSharDingDataSourceConfig
     * @param jlMybatisPlusConfigurationProperties
     */
    public JLSharDingDataSourceConfiguration(final JLSharDingDataSourceConfig jlSharDingDataSourceConfig, final JLMybatisPlusConfigurationProperties jlMybatisPlusConfigurationProperties) {
        // Spring supplies both objects through this constructor, and the bean methods above read
        // them after construction.
        this.jlSharDingDataSourceConfig = jlSharDingDataSourceConfig;
        this.jlMybatisPlusConfigurationProperties = jlMybatisPlusConfigurationProperties;
    }

}
