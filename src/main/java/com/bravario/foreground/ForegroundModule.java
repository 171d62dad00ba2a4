/*
 * Bridges JS calls from the UniApp runtime to the BLE scanning service, finding the service class
 * by name at runtime rather than through a compile-time reference. startService and stopService
 * first resolve a Context, trying the SDK instance's context and then the application obtained
 * through ActivityThread reflection. Each then sends an Intent whose action string the service
 * reads in onStartCommand. fetchDevices calls the service's static fetchDevices by reflection and
 * copies each returned map into a JSONObject for JS. The module keeps no state of its own: device
 * data lives in the service's static queue, so fetching needs no Context.
 */
package com.bravario.foreground;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * UniApp 原生 Module：前台 BLE 扫描管理。
 *
 * <p>提供 JS 侧可调用的接口：
 * <ul>
 *   <li>{@code isAvailable()} — 检测前台服务是否可用</li>
 *   <li>{@code startService()} — 启动前台 BLE 扫描服务</li>
 *   <li>{@code stopService()} — 停止前台 BLE 扫描服务</li>
 *   <li>{@code fetchDevices()} — 从前台服务获取扫描到的设备列表</li>
 * </ul>
 */
public class ForegroundModule extends UniModule {
    private static final String TAG = "TPMS.Module";
    /**
     * Every method here loads the service through this name, so it must match the service's
     * package and class name; if it does not, isAvailable returns false, startService and
     * stopService log and return, and fetchDevices returns an empty array.
     */
    private static final String SERVICE_CLASS = "com.bravario.foreground.ForegroundService";

    /**
     * 检测后台扫描服务是否可用。
     * <p>通过 {@code Class.forName()} 检查 ForegroundService 是否存在。
     * <p>isAvailable() 仅做 Class 存在性检测，不依赖 Android UI 组件，
     * 无需在主线程执行，使用 uiThread=false 避免不必要的线程切换。
     * @return true 表示服务类存在可用
     */
    @UniJSMethod(uiThread = false)
    public boolean isAvailable() {
        try {
            // Only class loading is checked: nothing is instantiated and no service is started, so
            // true says nothing about whether a scan is running.
            Class.forName(SERVICE_CLASS);
            Log.d(TAG, "isAvailable() → true");
            return true;
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "isAvailable() → false");
            return false;
        }
    }

    /**
     * 启动前台 BLE 扫描服务。
     * <p>Android 8+ (API 26+) 使用 {@code startForegroundService()}，
     * 并在后续 5 秒内必须调用 {@code startForeground()} 显示通知。
     * <p>当前 Context 不可用时，通过反射获取 Application Context 作为后备。
     */
    @UniJSMethod(uiThread = false)
    public void startService() {
        Log.d(TAG, "startService() called from JS");

        // A null here means there is no SDK instance or it has no context; the application context
        // from the fallback can still start a service.
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "startService: context is null (mUniSDKInstance=" + mUniSDKInstance + ")");
            Log.e(TAG, "startService: trying fallback to Application context via reflection...");
            context = getApplicationContextByReflection();
            if (context == null) {
                Log.e(TAG, "startService: ALL context sources failed, cannot start service");
                return;
            }
            Log.i(TAG, "startService: fallback to Application context SUCCESS");
        }

        try {
            Class<?> cls = Class.forName(SERVICE_CLASS);
            // onStartCommand compares this action string; any action other than STOP_FOREGROUND
            // leaves the service running.
            Intent intent = new Intent(context, cls);
            intent.setAction("START_FOREGROUND");
            ComponentName componentName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                componentName = context.startForegroundService(intent);
                Log.i(TAG, "startService: called startForegroundService(), ComponentName=" + componentName);
            } else {
                componentName = context.startService(intent);
                Log.i(TAG, "startService: called startService(), ComponentName=" + componentName);
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "startService: ClassNotFoundException - " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "startService: EXCEPTION - " + e.getClass().getName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 停止前台 BLE 扫描服务。
     * <p>stopService() 仅投递 Intent（STOP_FOREGROUND），系统层处理，
     * 不涉及 Android UI 组件操作，无需主线程，使用 uiThread=false。
     */
    @UniJSMethod(uiThread = false)
    public void stopService() {
        Log.d(TAG, "stopService() called from JS");
        Context context = getContext();
        // Without an SDK instance context the stop request goes through the application context,
        // as in startService, so a service started that way can still be stopped.
        if (context == null) context = getApplicationContextByReflection();
        // With neither context source available, the stop request is dropped without any log line.
        if (context == null) return;
        try {
            Class<?> cls = Class.forName(SERVICE_CLASS);
            Intent intent = new Intent(context, cls);
            intent.setAction("STOP_FOREGROUND");
            // startService is used rather than stopService so the Intent reaches onStartCommand,
            // which handles STOP_FOREGROUND by removing the notification and calling stopSelf.
            context.startService(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从前台 Service 获取后台扫描到的 BLE 设备列表（队列排空模式）。
     *
     * <p>每次调用返回自上次调用以来收集到的所有新设备，队列自动清空。
     *
     * @return 从上次调用到现在收集的新设备列表（JSONArray，空数组表示无新设备）
     */
    @UniJSMethod(uiThread = false)
    public JSONArray fetchDevices() {
        Log.d(TAG, "fetchDevices() called from JS");
        JSONArray result = new JSONArray();

        try {
            Class<?> cls = Class.forName(SERVICE_CLASS);
            // getMethod finds only public methods; the service's fetchDevices is public and
            // static, so invoke(null) needs no receiver object.
            Method fetchMethod = cls.getMethod("fetchDevices");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> devices = (List<Map<String, Object>>) fetchMethod.invoke(null);

            Log.d(TAG, "fetchDevices() → got " + (devices != null ? devices.size() : 0) + " devices from native queue");

            // The service puts all six keys into every entry, so each key is copied directly into
            // a JSONObject of the same shape.
            if (devices != null && devices.size() > 0) {
                for (Map<String, Object> device : devices) {
                    JSONObject obj = new JSONObject();
                    obj.put("deviceId", device.get("deviceId"));
                    obj.put("name", device.get("name"));
                    obj.put("RSSI", device.get("RSSI"));
                    obj.put("timestamp", device.get("timestamp"));
                    obj.put("advertisData", device.get("advertisData"));
                    obj.put("manufacturerDataHex", device.get("manufacturerDataHex"));
                    result.add(obj);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "fetchDevices() EXCEPTION: " + e.getClass().getName() + ": " + e.getMessage());
            e.printStackTrace();
        }

        Log.d(TAG, "fetchDevices() → returning " + result.size() + " devices to JS");
        // The array is never null: an empty queue or a caught exception both return an empty
        // array, so JS can iterate over it without a null check.
        return result;
    }

    /**
     * 获取当前 Activity Context。
     */
    private Context getContext() {
        // A null instance or a null instance context both yield null, which makes startService and
        // stopService switch to the reflection fallback.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            return mUniSDKInstance.getContext();
        }
        return null;
    }

    /**
     * 通过反射获取 Application Context（绕过 UniApp mUniSDKInstance 为空的问题）。
     */
    private Context getApplicationContextByReflection() {
        try {
            // currentActivityThread() is static and is invoked with no receiver; getApplication()
            // is then called on the returned object. Any reflective failure, including a null
            // thread making invoke throw, is caught and returns null.
            Class<?> atClass = Class.forName("android.app.ActivityThread");
            Method currentMethod = atClass.getMethod("currentActivityThread");
            Object at = currentMethod.invoke(null);
            Method getAppMethod = atClass.getMethod("getApplication");
            Object app = getAppMethod.invoke(at);
            return (Context) app;
        } catch (Exception e) {
            Log.e(TAG, "getApplicationContextByReflection: failed: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
