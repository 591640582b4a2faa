package com.synoza.util;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationID {

    private static final AtomicInteger id = new AtomicInteger(0);

    /**
     * @return a new notification id on each call
     */
    public static int getID() {
        return id.incrementAndGet();
    }
}
