package com.lenovo.leos.cloud.lcp.common;

import java.util.Map;

/** Answers the questions a task asks its host while it runs (which data, which choice...). */
public interface ProblemResolver {
    /**
     * The type of the answer depends on problemName; problemContext carries the details.
     */
    Object resolve(String problemName, Map<String, Object> problemContext);
}
