/*
 * Base for work items identified by a string key, as consumed by QueueWorker. equals compares keys
 * alone.
 */
package com.apps.present.cache;

/**
 * keyed task definition
 *
 */
public abstract class KeyedTask {
    /**
     * 任务的键
     */
    public String key = "";

    /**
     * 构造函数
     */
    public KeyedTask(final String k) {
        this.key = k;
    }

    /**
     * 获取任务的键
     */
    public String getKey() {
        return key;
    }

    /**
     * 执行
     */
    public abstract void execute();


    @Override
    public boolean equals(final Object compare) {
        // Casts without a type check, so a non-KeyedTask argument throws ClassCastException and a
        // null argument throws NullPointerException.
        KeyedTask obj = (KeyedTask) compare;
        return key.equals(obj.getKey());
    }
}
