/*
 * Maps a t_order row. IdType.INPUT leaves orderId for the caller to set, and its value picks the
 * physical table.
 */
package com.jl.mapper;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of the sharded logic table t_order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@TableName("t_order")
public class Order {
    @TableId(type = IdType.INPUT)
    private Long orderId;
    /**
     * Picks the data source; for example, user 4 goes to ds0.
     */
    private Long userId;
    private String status;
}
