/*
 * An empty subclass of fastjson's TypeReference that adds no members of its own.
 */
package com.calvatro.cc.client.spring;

import com.alibaba.fastjson.TypeReference;

public class OccTypeReference<T> extends TypeReference<T> {
}
