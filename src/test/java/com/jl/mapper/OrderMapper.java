/*
 * Gives t_order MyBatis-Plus' inherited CRUD and paging methods, routed across shards.
 */
package com.jl.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface OrderMapper extends BaseMapper<Order> {
}
