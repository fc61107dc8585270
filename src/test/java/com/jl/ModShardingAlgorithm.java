/*
 * Shards on the value modulo a count. The precise method returns the single target whose name ends
 * with value % count. The range method walks the range and collects targets until count distinct
 * suffixes are found. The String constructor receives algorithm-class-value, and the no-argument
 * constructor serves a rule without one.
 */
package com.jl;

import com.google.common.collect.Range;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.shardingsphere.api.sharding.standard.PreciseShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.standard.PreciseShardingValue;
import org.apache.shardingsphere.api.sharding.standard.RangeShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.standard.RangeShardingValue;

/**
 * The example's algorithm class: picks the target whose name ends with the value modulo a count
 * (the algorithm-class-value, else 2).
 */
public class ModShardingAlgorithm implements PreciseShardingAlgorithm<Long>, RangeShardingAlgorithm<Long> {
    private final long count;

    public ModShardingAlgorithm() {
        this("2");
    }

    public ModShardingAlgorithm(String count) {
        this.count = Long.parseLong(count);
    }

    @Override
    public String doSharding(Collection<String> targets, PreciseShardingValue<Long> value) {
        return pick(targets, value.getValue());
    }

    @Override
    public Collection<String> doSharding(Collection<String> targets, RangeShardingValue<Long> value) {
        Range<Long> range = value.getValueRange();
        Set<String> result = new TreeSet<>();
        // Stops once count targets are collected, so between 2 and 1000000 with count 2 visits
        // only two values; the TreeSet drops repeated targets.
        for (long v = range.lowerEndpoint(); v <= range.upperEndpoint() && result.size() < count; v++) {
            result.add(pick(targets, v));
        }
        return result;
    }

    private String pick(Collection<String> targets, long value) {
        // For example, 4 % 3 gives suffix "1", which matches t_item_1.
        String suffix = String.valueOf(value % count);
        // Throws NoSuchElementException when no target name ends with the suffix.
        return targets.stream().filter(t -> t.endsWith(suffix)).findFirst().orElseThrow();
    }
}
