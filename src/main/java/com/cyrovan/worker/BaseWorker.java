/*
 * Base for background workers that need stored connection values.
 */
package com.cyrovan.worker;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrovan.ShopWareConnectionModule;

/**
 * The constructor opens the private SharedPreferences named ShopWareConnectionModule.SHOP_WARE, so
 * subclasses can read values such as the token.
 */
public abstract class BaseWorker extends Worker {
   protected SharedPreferences tokenPref;
   public BaseWorker(
           @NonNull Context context,
           @NonNull WorkerParameters params) {
      super(context, params);
      tokenPref = context.getSharedPreferences(ShopWareConnectionModule.SHOP_WARE, Context.MODE_PRIVATE);
   }
}
