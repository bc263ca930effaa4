/*
 * Fetches install attribution from two sources and reports the outcome to listeners and to
 * LogReporter. connectGoogleInstallReferrerClient opens an InstallReferrerClient connection. When
 * setup finishes, the work moves onto a common executor, where the response code decides whether
 * ReferrerDetails are copied into a GoogleReferrerInfo. The listener then gets either success or a
 * reason, and a log event records the duration. connectMetaInstallReferrer delegates to
 * MetaInstallReferrerManager and maps its callbacks in the same way. Both methods return at once;
 * results arrive only through the listeners.
 */
package com.reyun.solar.engine.referrer;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.reyun.plugin.meta.MetaInstallReferrerManager;
import com.reyun.plugin.meta.OnGetMetaInstallReferrerListener;
import com.reyun.solar.engine.core.LogReporter;
import com.reyun.solar.engine.utils.ExecutorManager;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import org.json.JSONObject;

public class GetInstallReferrerClient {
    public static final String TAG = "InstallReferrer";

    /**
     * 关闭referrerClient
     * @param referrerClient gp Referrer Client
     */
    private static void closeReferrerClient(InstallReferrerClient referrerClient) {
        SolarEngineLogger.debug(TAG, "start close referrer client!");
        // The null check lets every path call this without first checking the client.
        if (Objects.isNotNull(referrerClient)) {
            referrerClient.endConnection();
            SolarEngineLogger.debug(TAG, "close referrer client end!");
        }
    }

    /**
     * 建立GooglePlay联接
     */
    public static void connectGoogleInstallReferrerClient(Context context, OnGetGoogleReferrerListener listener) {
        try {
            // Taken before the connection starts, so the reported duration covers both setup and
            // the fetch.
            final long startTime = SystemClock.elapsedRealtime();
            SolarEngineLogger.debug(TAG, "connectGoogleInstallReferrerClient start get InstallReferrerClient!");
            InstallReferrerClient installReferrerClient = InstallReferrerClient.newBuilder(context).build();
            SolarEngineLogger.debug(TAG, "connectGoogleInstallReferrerClient get InstallReferrerClient end!");
            // startConnection returns at once; the fetch and all reporting happen in these
            // callbacks.
            installReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // The fetch runs on the executor rather than on the callback thread. The
                    // client is captured so it can be read and closed there.
                    ExecutorManager.executorCommon(() -> {
                        final long allDuration = SystemClock.elapsedRealtime() - startTime;
                        GoogleReferrerInfo referrerInfo = null;
                        String reason = "";
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                try {
                                    SolarEngineLogger.debug(TAG, "onInstallReferrerSetupFinished InstallReferrerResponse.OK!");
                                    ReferrerDetails referrerDetails = installReferrerClient.getInstallReferrer();
                                    if (Objects.isNull(referrerDetails)) {
                                        SolarEngineLogger.debug(TAG, "onInstallReferrerSetupFinished get referrerDetails failed，referrerDetails is empty！");
                                        reason = "referrerDetails is empty！";
                                        // This break leaves the switch, but the finally block
                                        // still closes the client first. referrerInfo stays null,
                                        // so the failure branch below runs with this reason.
                                        break;
                                    } else {
                                        SolarEngineLogger.debug(TAG, "onInstallReferrerSetupFinished get referrerDetails success！");
                                    }
                                    referrerInfo = new GoogleReferrerInfo();
                                    // Every field of ReferrerDetails is copied, so the listener
                                    // does not depend on the client after it is closed.
                                    referrerInfo.installReferrer = referrerDetails.getInstallReferrer();
                                    referrerInfo.referrerClickTimestampSeconds = referrerDetails.getReferrerClickTimestampSeconds();
                                    referrerInfo.installBeginTimestampSeconds = referrerDetails.getInstallBeginTimestampSeconds();
                                    referrerInfo.referrerClickTimestampServerSeconds = referrerDetails.getReferrerClickTimestampServerSeconds();
                                    referrerInfo.installBeginTimestampServerSeconds = referrerDetails.getInstallBeginTimestampServerSeconds();
                                    referrerInfo.installVersion = referrerDetails.getInstallVersion();
                                    referrerInfo.googlePlayInstantParam = referrerDetails.getGooglePlayInstantParam();
                                } catch (RemoteException e) {
                                    // reason takes the exception message, which can be null.
                                    // referrerInfo may already exist if the exception came after
                                    // it was created; it does not here, because all the getters
                                    // run after creation and only getInstallReferrer can throw.
                                    reason = e.getMessage();
                                    SolarEngineLogger.debug(TAG, "onInstallReferrerSetupFinished get referrerDetails failed，err:" + e.getMessage());
                                } finally {
                                    //无论成功与否都关闭连接
                                    closeReferrerClient(installReferrerClient);
                                }
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                // API not available in the current Play Store app.
                                reason = "FEATURE_NOT_SUPPORTED!";
                                SolarEngineLogger.debug(TAG, "InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED!");
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                // Connection couldn't be established.
                                reason = "SERVICE_UNAVAILABLE";
                                SolarEngineLogger.debug(TAG, "InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE!");
                                // The client is closed before the failure is reported.
                                closeReferrerClient(installReferrerClient);
                                break;
                        }
                        /**
                         * 若拿到结果，上报成功
                         * 调用上报方法，上送成功与否的数据
                         */
                        if (referrerInfo != null) {
                            // A response code not listed above leaves referrerInfo null and reason
                            // empty, so it is reported as a failure with an empty string.
                            if (listener != null) {
                                listener.onGetSuccess(referrerInfo);
                            }
                            // Event 20015 marks success and event 20016 below marks failure. Both
                            // carry the duration from startTime and a retry value of 0.
                            LogReporter.createLogReporter(20015).with("class_name", "GetInstallReferrerClient").with("function_name", "connectGoogleInstallReferrerClient.onInstallReferrerSetupFinished()").with("record_msg", "duration:" + allDuration).with("retry", 0).track();
                        } else {
                            if (listener != null) {
                                listener.onGetFailed(reason);
                            }
                            LogReporter.createLogReporter(20016).with("class_name", "GetInstallReferrerClient").with("function_name", "connectGoogleInstallReferrerClient.onInstallReferrerSetupFinished()").with("record_msg", "duration:" + allDuration).with("retry", 0).track();
                        }
                    });
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // A disconnect reports failure straight from the callback thread, with no
                    // executor hop and no log event.
                    if (listener != null) {
                        listener.onGetFailed("installReferrerServiceDisconnected");
                    }
                }
            });
        } catch (Exception e) {
            // Errors from building the client or starting the connection are reported here and
            // logged as event 20017.
            if (listener != null) {
                listener.onGetFailed("connectGoogleInstallReferrerClient unknow err:" + e.getMessage());
            }
            LogReporter.createLogReporter(20017).with("class_name", "GetInstallReferrerClient").with("function_name", "connectInstallReferrerClient()").with("record_msg", "catch exception errMsg:" + e).with("retry", 0).track();
        }
    }

    public static void connectMetaInstallReferrer(Context context, String appKey, OnGetMetaReferrerListener listener) {
        try {
            // The current debug-logging state is passed through to the manager.
            MetaInstallReferrerManager.getInstance().getMetaInstallReferrer(context, appKey, SolarEngineLogger.isDebug(), new OnGetMetaInstallReferrerListener() {
                @Override
                public void onGetMetaInstallReferrerFailed(String err) {
                    SolarEngineLogger.debug(TAG, "onGetMetaInstallReferrerFailed err:" + err);
                    if (listener != null) {
                        listener.onGetFailed(err);
                    }
                    // The manager's own error text is both forwarded to the listener and logged as
                    // event 20026.
                    LogReporter.createLogReporter(20026).with("class_name", "GetInstallReferrerClient").with("function_name", "connectMetaInstallReferrer.onGetMetaInstallReferrerFailed()").with("record_msg", err).with("retry", 0).track();
                }

                @Override
                public void onGetMetaInstallReferrerSuccesses(JSONObject response) {
                    SolarEngineLogger.debug(TAG, "onGetMetaInstallReferrerSuccesses response.ok");
                    if (Objects.isNotNull(response)) {
                        SolarEngineLogger.debug(TAG, "onGetMetaInstallReferrerSuccesses success");
                        if (listener != null) {
                            // A non-null response goes to the listener unchanged, and no log event
                            // is sent on success.
                            listener.onGetSuccess(response);
                        }
                    } else {
                        SolarEngineLogger.debug(TAG, "onGetMetaInstallReferrerSuccesses getMetaInstallReferrer failed,response is empty");
                        if (listener != null) {
                            // An empty response is treated as a failure with a fixed reason and
                            // shares event 20026 with the failure callback.
                            listener.onGetFailed("meta_installReferrer is empty");
                        }
                        LogReporter.createLogReporter(20026).with("class_name", "GetInstallReferrerClient").with("function_name", "connectMetaInstallReferrer.onGetMetaInstallReferrerSuccesses()").with("record_msg", "meta install referrer is empty!").with("retry", 0).track();
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while starting the request reach the listener but, unlike in the
            // method above, send no log event.
            SolarEngineLogger.debug(TAG, "onGetMetaInstallReferrerFailed unknow err:" + e.getMessage());
            if (listener != null) {
                listener.onGetFailed("getMetaInstallReferrer unknown err:" + e.getMessage());
            }
        }
    }
}
