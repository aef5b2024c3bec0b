/*
 * Exposes Wi-Fi helpers and device network provisioning to a uni-app JS page: it reads the
 * connected SSID and BSSID, lists nearby networks, opens system settings pages, and sends Wi-Fi
 * credentials to a device either by AirKiss UDP packets or through an EspTouch task. Each JS entry
 * point stores its callback in one shared field, and the later asynchronous paths (permission
 * results, activity results, worker threads) reply through that field, so a newer call takes over
 * the reply of an older pending one. Reading Wi-Fi data needs location permission; when it is
 * missing, the permission is requested and the read resumes in onRequestPermissionsResult. AirKiss
 * runs a sender thread and a receiver thread that coordinate through the volatile flags isStart,
 * isDone and isCancel, while cancel and destroy close the sockets and interrupt the EspTouch task.
 */
package tech.talvatec.iot;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tech.talvatec.iot.esptouch.EsptouchTask;
import tech.talvatec.iot.esptouch.IEsptouchListener;
import tech.talvatec.iot.esptouch.IEsptouchResult;
import tech.talvatec.iot.esptouch.IEsptouchTask;
import tech.talvatec.iot.esptouch.util.ByteUtil;
import tech.talvatec.iot.esptouch.util.TouchNetUtil;

/**
 * Module instance whose fields carry state between separate JS calls, between worker threads and
 * between Android lifecycle callbacks.
 */
public class GlWifiModule extends WXSDKEngine.DestroyableModule {

    /**
     * Reply target shared by every asynchronous path; it is overwritten by most entry points, so
     * only the most recent caller receives results.
     */
    private UniJSCallback callback ;
    private WifiManager mWifiManager;
    /**
     * Set by the AirKiss receiver to stop the sender, and by the EspTouch paths so that only one
     * result is reported per run.
     */
    private volatile boolean isDone;
    /**
     * True while an AirKiss run is active; a second airkiss call returns without replying while it
     * is set.
     */
    private volatile boolean isStart;
    private volatile boolean isCancel;
    public static final String KEY_SSID = "ssid";
    public static final String KEY_PWD = "pwd";
    public static final String KEY_BSSID = "bssid";
    public static final String KEY_BROADCAST = "broadcast";
    /**
     * Total number of reply bytes equal to the encoder's random character needed, counted across
     * all received packets, before AirKiss counts as confirmed.
     */
    private static final int REPLY_BYTE_CONFIRM_TIMES = 5;
    /**
     * Volatile so that cancelConfig, called from another thread, sees the socket that the sender
     * thread opened and can close it.
     */
    private volatile DatagramSocket sendSocket;
    private volatile DatagramSocket udpServerSocket;

    /**
     * Does nothing, not even a reply, when the context is not an Activity. Without permission the
     * request is made with code 1000 and the SSID is read later in onRequestPermissionsResult.
     */
    @UniJSMethod(uiThread = false)
    public void getWiFiName(UniJSCallback cb) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            callback = cb ;
            if(checkPermission(true, 1000)) {
                getWifiInfo(checkLocation());
            }
        }
    }

    //跳转设置页面
    @UniJSMethod(uiThread = true)
    public void goLocationSettingPage(UniJSCallback cb) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            callback = cb ;
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            Activity activity = (Activity) mUniSDKInstance.getContext();
            // Code 1000 brings the reply to onActivityResult, which reports whether a location
            // provider is now on; it does not clash with permission code 1000, which arrives in a
            // different callback.
            activity.startActivityForResult(intent, 1000);
        }
    }

    @UniJSMethod(uiThread = true)
    public void goAppSettingPage(UniJSCallback cb) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            callback = cb ;
            Activity activity = (Activity) mUniSDKInstance.getContext();
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            // Code 2000 makes onActivityResult recheck the permission without asking again, since
            // the user may have granted it on this page.
            activity.startActivityForResult(intent, 2000);
        }
    }

    @UniJSMethod(uiThread = false)
    public void getWiFiList(UniJSCallback cb) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            callback = cb ;
            // Uses request code 1001 so that a granted permission resumes the list read instead of
            // the SSID read.
            if(checkPermission(true, 1001)) {
                getAroundWifiList();
            }
        }
    }

    /**
     * Reads the results the system already holds from its last scan and does not start a new scan.
     * Hidden networks are skipped, and duplicate SSIDs keep only the first entry seen. The reply
     * is always code 1, even when the list is empty.
     */
    public void getAroundWifiList() {
        if(mWifiManager == null){
            mWifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        boolean isSameSsid = true ;
        List<JSONObject> ssidList = new ArrayList<JSONObject>() ;
        for (ScanResult scanResult : scanResults) {
            if(scanResult.SSID.length() == 0){
                //隐藏的ssid
                continue;
            }
            // The flag is reset for each result. For example, two access points named Home with
            // BSSIDs A then B leave one entry, Home with A, because the inner loop finds the name
            // already listed.
            isSameSsid = true ;
            //ssid去重
            for (int i = 0 ; i < ssidList.size(); i ++) {
                if(scanResult.SSID.equals(ssidList.get(i).getString(KEY_SSID))) {
                    isSameSsid = false ;
                }
            }
            if(isSameSsid) {
                JSONObject ssidData = new JSONObject() ;
                ssidData.put(KEY_SSID,scanResult.SSID);
                ssidData.put(KEY_BSSID,scanResult.BSSID);
                ssidList.add(ssidData);
            }
        }
        JSONObject data = new JSONObject();
        data.put("code", 1);
        data.put("list",ssidList);
        callback.invoke(data);
    }

    /**
     * Below API 23 the permission is granted at install time, so true is returned. With
     * shouldRequest false it only checks, which lets onActivityResult test without prompting
     * again. The Activity cast relies on callers having checked the context type.
     */
    private boolean checkPermission(boolean shouldRequest, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mUniSDKInstance.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (shouldRequest) {
                    Activity activity = (Activity) mUniSDKInstance.getContext();
                    ActivityCompat.requestPermissions(activity, REQUESTED_PERMISSIONS, requestCode);
                }
                return false;
            }
            return true;
        }
        return true;
    }

    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            //权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getWifiInfo(checkLocation());
            } else {
                JSONObject data = new JSONObject();
                data.put("code", 8);
                data.put("result", "需要获取定位权限才能获取WiFi信息");
                callback.invoke(data);
            }
        } else if (requestCode == 1001) {
            //权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getAroundWifiList();
            } else {
                JSONObject data = new JSONObject();
                data.put("code", 8);
                data.put("result", "需要获取定位权限才能获取WiFi列表");
                callback.invoke(data);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JSONObject result = new JSONObject();
        if (requestCode == 1000) {
            if (checkLocation()) {
                result.put("code", 1);
                result.put("result", "“位置信息”已打开");
            } else {
                result.put("code", 2);
                result.put("result", "“位置信息”暂未打开");
            }
            callback.invoke(result);
        } else if(requestCode == 2000) {
            if (checkPermission(false, 1000)) {
                //用户已经同意该权限
                result.put("code", 1);
                result.put("result", "定位权限已获取");
            } else {
                result.put("code", 2);
                result.put("result", "定位权限暂未获取");
            }
            callback.invoke(result);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private boolean checkLocation() {
        // On API 28 and up, the GPS or the network provider must be enabled to count as on.
        // Below that, location is treated as always on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gpsProvider || networkProvider) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * When WifiManager reports a Wi-Fi connection, the SSID comes from WifiInfo. Otherwise the
     * active network is checked: no network, or a non-Wi-Fi one, replies code 7; a Wi-Fi network
     * gives its extra info with the quotes stripped, falling back to a lookup among the configured
     * networks. The band and BSSID always come from the WifiInfo read at the start.
     */
    private void getWifiInfo(boolean isOpenLocation) {
        mWifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String ssidString = null;
        if (!NetUtils.isWifiConnected(mWifiManager)) {
            //wifi连接失败
            NetworkInfo info = getNetworkInfo(mWXSDKInstance.getContext());
            if (info != null && info.isConnected()) {
                //获取连接网络的类型
                if (info.getType() != ConnectivityManager.TYPE_WIFI) {
                    callback(7, null, "当前网络不是WiFi，请连接后重试", false, null);
                    return;
                } else {
                    if (info.getExtraInfo() != null) {
                        ssidString = info.getExtraInfo().replace("\"", "");
                    }
                    if (ssidString == null || ssidString.length() == 0) {
                        ssidString = getSSIDByNetworkId(mWXSDKInstance.getContext());
                    }
                }
            } else {
                callback(7, null, "当前网络不是WiFi，请连接后重试", false, null);
                return;
            }
        } else {
            ssidString = NetUtils.getSsidString(wifiInfo);
        }

        // resultStr only reaches the reply on the code 2 path. Code 9 replaces it when location is
        // off, because without location the system hides the SSID.
        String resultStr = null;
        if (ssidString == null || ssidString.length() == 0) {
            resultStr = "获取wifi名称失败";
        }
        if (ssidString != null) {
            // Any non-null SSID counts as success; is5G is derived from the connection frequency.
            callback(1, ssidString , "success", NetUtils.is5G(wifiInfo.getFrequency()), wifiInfo.getBSSID());
        } else {
            if (!isOpenLocation) {
                resultStr = "请打开“位置信息”以获取Wi-Fi信息";
                callback(9, ssidString, resultStr, false, null);
            } else {
                callback(2, ssidString, resultStr, false, null);
            }
        }

    }

    /**
     * The SSID, BSSID and is5G are attached only for code 1; other codes carry just the code and
     * the message.
     */
    private void callback(int code, String ssidString, String resultStr, boolean is5G, String bssid) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("result", resultStr);
        if (code == 1) {
            result.put(KEY_SSID, ssidString);
            result.put(KEY_BSSID, bssid);
            result.put("is5G", is5G);
        }
        callback.invoke(result);
    }

    /**
     * Returns null when the service is missing or throws, and getWifiInfo treats null as not
     * connected, which gives code 7.
     */
    public NetworkInfo getNetworkInfo(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null){
                return connectivityManager.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches the current connection's network id against the saved network configurations and
     * returns null when no entry matches.
     */
    private String getSSIDByNetworkId(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null) {
            WifiInfo info = wifiMgr.getConnectionInfo();
            int networkId = info.getNetworkId();
            List<WifiConfiguration> configurations = mWifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : configurations) {
                if (config.networkId == networkId) {
                    return NetUtils.getSsidString(config.SSID);
                }
            }
        }
        return null;
    }

    /**
     * A missing type or a type of 1 selects AirKiss, and any other value selects EspTouch. For
     * example, type 2 runs esptouch, while an absent type runs airkiss.
     */
    @UniJSMethod(uiThread = false)
    public void startConfig(JSONObject params, UniJSCallback cb) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Integer type = params.getInteger("type");
            if(type != null && type != 1) {
                esptouch(params, cb);
            } else {
                airkiss(params, cb);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void startAirkiss(JSONObject params, UniJSCallback cb) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            airkiss(params, cb);
        }
    }

    /**
     * Missing parameters are reported straight to cb, without replacing the shared callback, so a
     * running configuration keeps its reply target.
     */
    private void airkiss(JSONObject params, UniJSCallback cb) {
        String ssid = params.getString(KEY_SSID);
        String pwd = params.getString(KEY_PWD);
        if (ssid == null || pwd == null) {
            JSONObject data = new JSONObject();
            data.put("code", 2);
            data.put("result", "缺少参数，请核查");
            cb.invoke(data);
            return;
        }

        if (isStart) {
            return;
        }
        isStart = true;
        // The flags are cleared before the threads start so that a previous cancel or success does
        // not stop the new sender at once.
        isCancel = false;
        isDone = false;
        callback = cb;
        final AirKissEncoder encoder = new AirKissEncoder(ssid, pwd);
        // Two threads let the receiver listen for replies while the sender is still transmitting.
        // The receiver replies through the shared callback, then clears isStart so a new run can
        // begin.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                callback.invoke(receivePackage(encoder));
                isStart = false;
            }
        });
        executor.submit(new Runnable() {
            @Override
            public void run() {
                sendPackage(encoder);
            }
        });
        // The pool's threads end once both tasks are done.
        executor.shutdown();
    }

    /**
     * The credentials travel as datagram lengths: each encoded value becomes the length of a
     * packet taken from the buffer, and the packet contents are not used. The sequence repeats
     * with 4 ms gaps until isDone or isCancel is set. Any exception ends the sending silently,
     * including the one thrown when cancelConfig closes the socket.
     */
    private void sendPackage(AirKissEncoder encoder) {
        byte[] sendBuffer = new byte[1500];

        try {
            sendSocket = new DatagramSocket();

            InetAddress targetAddress = null;

            sendSocket.setBroadcast(true);
            sendSocket.setSoTimeout(1000);

            // The target can be overridden with the airkiss.target system property and otherwise
            // is the limited broadcast address; the port is 10000.
            targetAddress = InetAddress.getByName(System.getProperty("airkiss.target", "255.255.255.255"));

            try{
                int[] sequence = encoder.getEncodedData();
                while(true){
                    for(int val : sequence)
                    {
                        if(isDone || isCancel){
                            return;
                        }
                        DatagramPacket senddp = new DatagramPacket(sendBuffer,val,targetAddress,10000);
                        sendSocket.send(senddp);
                        Thread.sleep(4);
                    }
                    if(isDone || isCancel){
                        break;
                    }
                }
            }catch (Exception e) {

            }

        }catch (Exception e) {

        }finally {
            if (sendSocket != null) {
                sendSocket.close();
                sendSocket.disconnect();
            }
        }

    }

    /**
     * Listens on UDP port 10000 for device replies. The result starts as code 2 and becomes 3
     * after 59 seconds or 1 once enough matching bytes arrive. Setting isDone at the end stops the
     * sender in every outcome.
     */
    private JSONObject receivePackage(AirKissEncoder encoder) {
        byte[] receiveBuffer = new byte[1024];

        int code = 2;
        String resultStr = null;
        String bssid = null;
        String ip = null;

        char target = encoder.getRandomChar();

        long startTime = System.currentTimeMillis();

        try{
            if(udpServerSocket == null){
                udpServerSocket = new DatagramSocket(null);
                udpServerSocket.setReuseAddress(true);
                udpServerSocket.bind(new InetSocketAddress(10000));
            }else{
                udpServerSocket = new DatagramSocket(10000);
            }

            // The 1.5 s timeout makes receive return regularly, so the cancel flag and the
            // deadline are rechecked even when no packets arrive.
            udpServerSocket.setSoTimeout(1500);

            DatagramPacket dp = new DatagramPacket(receiveBuffer,1024);

            int hit = 0;
            while(true){
                if(isCancel) {
                    break;
                }
                if(System.currentTimeMillis() - startTime > 59000){
                    code = 3;
                    break;
                }
                try{
                    // A timeout, or the exception caused by cancelConfig closing this socket, is
                    // caught below and the loop repeats, which then reaches the isCancel check and
                    // exits.
                    udpServerSocket.receive(dp);
                    byte[] recvBytes = dp.getData();
                    // Scans the bytes of each reply, and hit accumulates across packets. For
                    // example, 3 matching bytes in one reply and 2 in the next reach the threshold
                    // of 5.
                    for(int i = 0; i < dp.getLength(); i++){
                        if(recvBytes[i] == target){
                            hit++;
                        }
                    }

                    if(hit >= REPLY_BYTE_CONFIRM_TIMES){
                        code = 1;
                        // The BSSID is taken from the packet that reached the threshold, and the
                        // IP is its sender's address.
                        bssid = ByteUtil.parseBssid(recvBytes,1,6);
                        ip = dp.getAddress().getHostAddress();
                        break;
                    }


                }catch (Exception e) {
                    continue;
                }
            }
            isDone = true;

        }catch (Exception e) {
            // The port could not be bound: the sender stops too.
            isDone = true;
        }finally {
            if (udpServerSocket != null) {
                udpServerSocket.close();
                udpServerSocket.disconnect();
            }
        }

        JSONObject data = new JSONObject();
        // A cancel overrides the numeric code with 4, whatever the loop ended with.
        data.put("code", isCancel ? 4 : code);
        if (code == 1) {
            resultStr = "success";
        } else if (code == 3){
            resultStr = "配网超时";
        } else {
            if (isCancel) {
                resultStr = "用户取消";
            } else {
                resultStr = "配网失败";
            }
        }
        data.put("result", resultStr);
        if (code == 1) {
            data.put("bssid", bssid);
            data.put("ip", ip);
        }

        return data;
    }

    @UniJSMethod(uiThread = false)
    public void startEsptouch(JSONObject params, UniJSCallback cb) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            esptouch(params, cb);
        }
    }

    private IEsptouchTask mTask;
    private Thread espThread;
    /**
     * All four parameters are required, and broadcast must be an integer. Unlike AirKiss there is
     * no isStart guard; a running task is interrupted instead.
     */
    private void esptouch(JSONObject params, UniJSCallback cb) {
        String ssid = params.getString(KEY_SSID);
        String pwd= params.getString(KEY_PWD);
        String bssid= params.getString(KEY_BSSID);
        Integer broadcast= params.getInteger(KEY_BROADCAST);
        if (ssid == null || pwd == null || bssid == null || broadcast == null) {
            JSONObject data = new JSONObject();
            data.put("code", 2);
            data.put("result", "缺少参数，请核查");
            cb.invoke(data);
            return;
        }
        callback = cb;
        isDone = false;
        executeEsptouch(ssid, pwd, bssid, broadcast);
    }

    /**
     * Only the low byte of broadcast is kept, and only the value 1 selects broadcast; any other
     * value selects multicast. For example, 257 becomes 1 and gives broadcast, while 0 gives
     * multicast.
     */
    private void executeEsptouch(String ssid, String pwd, String bssid, Integer broadcast) {
        final byte[] apSsid = ByteUtil.getBytesByString(ssid);
        final byte[] apPassword = pwd == null ? null : ByteUtil.getBytesByString(pwd);
        final byte[] apBssid = TouchNetUtil.parseBssid2bytes(bssid);
        final byte[] broadcastBytes = new byte[] { broadcast.byteValue() };
        if (mTask != null) {
            // 停止之前的task
            mTask.interrupt();
        }
        espThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 传递必要的参数
                mTask = new EsptouchTask(apSsid, apBssid, apPassword, mWXSDKInstance.getContext());
                // 设置广播或multicast
                mTask.setPackageBroadcast(broadcastBytes[0] == 1);
                mTask.setEsptouchListener(new IEsptouchListener() {
                    @Override
                    public void onEsptouchResultAdded(IEsptouchResult result) {
                        // isDone makes the listener and the code after executeForResults report at
                        // most once per run between them.
                        if (result == null || isDone || callback == null) {
                            return;
                        }
                        isDone = true;
                        JSONObject resultData = new JSONObject();
                        // Success maps to 1, a cancelled task to 4, and any other failure to 3,
                        // which is reported as a timeout.
                        resultData.put("code", !result.isSuc() ? result.isCancelled() ? 4 : 3 : 1);
                        resultData.put("result",
                                result.isSuc() ? "success" :
                                        result.isCancelled() ? "用户取消" : "配网超时");
                        if (result.isSuc()) {
                            resultData.put("bssid", result.getBssid());
                            resultData.put("ip", result.getInetAddress().getHostAddress());
                        }
                        callback.invoke(resultData);
                    }
                });
                // Blocks this thread until one device answers or the task ends; it returns early
                // if the listener has already replied.
                List<IEsptouchResult> results = mTask.executeForResults(1);
                if (isDone || results == null || callback == null) {
                    return;
                }
                isDone = true;
                JSONObject resultData = new JSONObject();
                IEsptouchResult result = results.get(0);
                resultData.put("code", !result.isSuc() ? result.isCancelled() ? 4 : 3 : 1);
                resultData.put("result",
                        result.isSuc() ? "success" :
                                result.isCancelled() ? "用户取消" : "配网超时");
                if (result.isSuc()) {
                    resultData.put("bssid", result.getBssid());
                    resultData.put("ip", result.getInetAddress().getHostAddress());
                }
                callback.invoke(resultData);
            }
        });
        espThread.start();
    }


    @UniJSMethod(uiThread = false)
    public void cancel(UniJSCallback cb) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            if (isStart) {
                cancelConfig();
            }
            if (mTask != null) {
                mTask.interrupt();
            }
            JSONObject data = new JSONObject();
            data.put("code", 1);
            data.put("result", "cancel success");
            cb.invoke(data);
        }
    }

    /**
     * isCancel is set before the sockets are closed, so that threads woken by the resulting
     * exceptions see the flag and stop. Clearing isStart lets a new AirKiss run start immediately.
     */
    private void cancelConfig() {
        isStart = false;
        isCancel = true;

        if (sendSocket != null) {
            sendSocket.close();
            sendSocket.disconnect();
        }
        if (udpServerSocket != null) {
            udpServerSocket.close();
            udpServerSocket.disconnect();
        }
    }

    @Override
    public void destroy() {
        if (isStart) {
            cancelConfig();
        }
        if (mTask != null) {
            mTask.interrupt();
        }
    }
}
