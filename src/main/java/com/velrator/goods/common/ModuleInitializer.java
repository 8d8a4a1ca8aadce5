package com.velrator.goods.common;

import android.content.Context;

import logfile.LogFileService;
import payment.PaymentService;
import payment.PaymentServiceImpl;
import service.ServiceLocator;
import startup.Initializer;

/**
 * Registers the app's module services that the page handlers and links look up in
 * service.ServiceLocator: the log files the feedback page uploads, and the payment service of pay links.
 */
public class ModuleInitializer implements Initializer {

    @Override
    public void init(Context context) {
        ServiceLocator.getInstance().register(LogFileService.class, new LogFileService());
        ServiceLocator.getInstance().register(PaymentService.class, new PaymentServiceImpl());
    }
}
