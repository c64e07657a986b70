/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): hands out one share service per
 * descriptor, so what is set on it stays for the next caller.
 */
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

public class UMServiceFactory {

    private static final Map<String, UMSocialService> sServices = new HashMap<String, UMSocialService>();

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        UMSocialService service = sServices.get(descriptor);
        if (service == null) {
            service = new UMSocialService();
            sServices.put(descriptor, service);
        }
        return service;
    }
}
