/*
 * Keeps the app's networking running in the background as an Android service. onCreate starts a
 * one-second timer that launches a UDP device search once Wi-Fi is up and a phone number is known.
 * It also starts two pooled threads: one walks the server connection through domain lookup, phone
 * address request, socket connect, login, then heartbeat and upload tasks; the other reads server
 * frames and dispatches each by its command byte to SocketCommunication. Each repeating job is a
 * CommTimerTask kept in a static MainApplication field, where null is treated as not running, so
 * the field both blocks duplicates and is cleared when a task stops itself. Results reach the UI
 * as broadcasts to named activities.
 */
package com.galdarix.isc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.galdarix.comm.bean.DevItem;
import com.galdarix.isc.activity.AddNewDeviceEasyLinkActivity;
import com.galdarix.isc.activity.NewHomePageActivity;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.CommTimerTask;
import com.galdarix.util.DataConverter;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SQLiteOperator;
import com.galdarix.util.SocketCommunication;
import com.galdarix.util.SocketTcpClient;
import com.galdarix.util.SocketUdpClient;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.List;
import java.util.Timer;

/**
 * localService
 */
public class LocalService extends Service
{
    /**
     * Status strings passed to sendBroadcastToUi as the message. controlSystemServer sends
     * NOT_DOMAIN, NOT_REQUEST_IP and NOT_CONN_SOCKET to the current activity after repeated failed
     * attempts at its domain, address and socket steps.
     */
    public static final String NOT_NET = "notNet";
    public static final String NOT_DOMAIN = "notDomain";
    public static final String NOT_CONN_SOCKET = "notConnSocket";
    public static final String IS_3G = "is3G";
    public static final String IS_WIFI = "isWifi";
    public static final String NOT_REQUEST_IP = "notRequestIp";
    private static final String TAG = "LocalService";

    /**
     * Set from getApplication() in onCreate and null before it. Every timer task and pooled thread
     * reaches device lists, preferences and broadcast helpers through it.
     */
    public MainApplication mainApplication = null;

    /**
     * Turns raw bytes into hex strings and ints; receiveServerPackager uses it to read frame
     * lengths and command bytes.
     */
    private DataConverter dataConverter = null;

    /**
     * Reads framed data from the server socket and closes it, addressed by
     * SocketCommunication.SERVER_SOCKET_TYPE. The socket object itself lives in
     * SocketCommunication.SERVER_SOCKET.
     */
    private SocketTcpClient tcpClient = null;

    /**
     * Holds the UDP socket used by the device search. controlUdp reuses it while it is connected
     * and open, and calls getConn otherwise.
     */
    private SocketUdpClient udpClient = null;

    private volatile boolean destroyed = false; // ends this instance's loops at onDestroy

    /**
     * localService onCreate
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The cast requires the manifest's application class to be MainApplication; otherwise a
        // ClassCastException stops the service at creation.
        mainApplication = (MainApplication) getApplication();
        dataConverter = new DataConverter();
        tcpClient = new SocketTcpClient();
        udpClient = new SocketUdpClient();
        // TASK_FOR_START_UDP is static, so it outlives this service instance. The check keeps a
        // recreated service from scheduling a second watcher while one is still set. onDestroy
        // clears the field, so a normal restart does get a fresh watcher.
        if (null == MainApplication.TASK_FOR_START_UDP)
        {
            startUdp();
        }

        /**
         * assure connect server after user login
         */
        controlSystemServer();
        // Both loops run on CachedThreadPool threads until destroyed is set. The reader does
        // nothing while SERVER_SOCKET or PHONE_ADDRESS is missing, and controlSystemServer is what
        // builds those up.
        receiveServerThread();
    }

    /**
     * start timer that checks for wifi and starts the udp device search when needed
     */
    public void startUdp()
    {
        // Watcher task: once per second it starts the device search, but only when IS_WIFI is
        // true, a phone number is set and TASK_FOR_DEV_UDP is still null. This way it doesn't
        // schedule a second search while one is set.
        MainApplication.TASK_FOR_START_UDP = new CommTimerTask()
        {
            @Override
            public void run()
            {
                // Catching here matters because an exception escaping a TimerTask ends its
                // java.util.Timer thread, which would stop every later run of that task.
                try
                {
                    if ((true == MainApplication.IS_WIFI)
                            && (null == MainApplication.TASK_FOR_DEV_UDP)
                            && (null != MainApplication.PHONE))
                    {
                        controlUdp();
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        };

        // Each scheduling method in this service creates its own Timer, so every task runs on its
        // own background thread. schedule with a period is fixed-delay, so a slow run pushes back
        // the next one instead of overlapping it.
        Timer timer = new Timer();
        timer.schedule(MainApplication.TASK_FOR_START_UDP, 0, 1000);
    }

    /**
     * Judge the needs to control equipment timer
     */
    public void controlUdp()
    {
        // Search task, every 500 ms: sends the search order by UDP, reads one reply and turns it
        // into a DevItem. A stored device with the same serial gets its address refreshed. During
        // an insert window, a reply whose isAddCheck is false is passed to insertDev or
        // insertDevAndGroupAndCtrlUser.
        MainApplication.TASK_FOR_DEV_UDP = new CommTimerTask()
        {

            @Override
            public void run()
            {
                try
                {
                    // Does nothing unless NET_TYPE is 1. The task stays scheduled and checks again
                    // on the next tick.
                    if (MainApplication.NET_TYPE==1) // 判断联网类型
                    {
                        byte[] bytesUdpClient = mainApplication.convertRequestUdpPackager(MainApplication.SEARCH_ORDER);

                        // Reuses the UDP socket only if it exists, is connected and is not closed.
                        // Otherwise getConn is called first so the send has a socket.
                        if (null != udpClient.socket && udpClient.socket.isConnected() && !udpClient.socket.isClosed())
                        {
                            udpClient.sendPackager(InetAddress.getByName(MainApplication.SERVER_UDP_ADDRESS), MainApplication.SERVER_UDP_PORT,
                                    bytesUdpClient);
                        }
                        else
                        {
                            udpClient.getConn();
                            udpClient.sendPackager(InetAddress.getByName(MainApplication.SERVER_UDP_ADDRESS), MainApplication.SERVER_UDP_PORT,
                                    bytesUdpClient);
                        }
                        // A null packet skips the rest of this run; the next tick sends a fresh
                        // search.
                        DatagramPacket packet = udpClient.receivePackager();
                        if(packet != null){

                            DevItem addDevitem = mainApplication.receiveUdpData(packet.getData(), MainApplication.SEARCH_ORDER);

                            if(addDevitem != null){

                                // Brings the reported serial into the stored form by removing
                                // colons and prefixing 0001, so AB:CD:EF becomes 0001ABCDEF before
                                // the comparison below.
                                addDevitem.setDevSn("0001" + addDevitem.getDevSn().replace(":", ""));

                                // The loop stops at the first serial match, so at most one stored
                                // entry is updated per reply. Entries that don't match are passed
                                // over.
                                List<DevItem> devList = mainApplication.getDeviceInfo(false);
                                for(DevItem devItem : devList){

                                    if(devItem.getDevSn().trim().equals(addDevitem.getDevSn().trim())){

                                        if(null == devItem.getDevIp() || devItem.getDevIp().trim().equals("") || devItem.getDevIp().trim().equals("0.0.0.0")){
                                            mainApplication.resetDeviceSocket(devItem);
                                            Thread.sleep(500);
                                            devItem.setDevIp(addDevitem.getDevIp());
                                            SocketCommunication.getInstance().sendWifiVoltageAndCurrent(devItem);
                                            //讯波设备更换网络，给主界面发广播
                                            mainApplication.sendBroadcastToUi(NewHomePageActivity.class, "update_switch");
                                        }
                                        else if(!devItem.getDevIp().trim().equals(addDevitem.getDevIp())){
                                            mainApplication.resetDeviceSocket(devItem);
                                            Thread.sleep(500);
                                            devItem.setDevIp(addDevitem.getDevIp());
                                            SocketCommunication.getInstance().sendWifiVoltageAndCurrent(devItem);
                                            //讯波设备更换网络，给主界面发广播
                                            mainApplication.sendBroadcastToUi(NewHomePageActivity.class, "update_switch");
                                        }
                                        // Leaves after the first serial match even when the
                                        // address was unchanged; in that case nothing is sent.
                                        break;
                                    }
                                    else if(devItem.getDevSn().trim().equals(addDevitem.getDevSn().trim()) && !addDevitem.isAddCheck() && (!MainApplication.EASY_LINK_INSERT || !MainApplication.COMMON_INSERT)){
                                        Thread.sleep(3000);
                                        SocketCommunication.getInstance().sendWifiWap(devItem);
                                        break;
                                    }
                                }

                                // Easy-link mode takes precedence: when EASY_LINK_INSERT and
                                // COMMON_INSERT are both set, only the easy-link branch runs.
                                if(MainApplication.EASY_LINK_INSERT){

                                    // Starts the 30-second easy-link window timer once. Later
                                    // replies find TASK_FOR_EASYLINK set and skip this step.
                                    if(null == MainApplication.TASK_FOR_EASYLINK){
                                        initEasyLinkServer();
                                    }

                                    // Replies with isAddCheck true are not saved. With no
                                    // GROUP_ITEM yet, default data is created before the save;
                                    // otherwise the device is saved into the existing setup.
                                    if(!addDevitem.isAddCheck()){
                                        if(null == MainApplication.GROUP_ITEM){
                                            insertDevAndGroupAndCtrlUser(addDevitem);
                                        }
                                        else{
                                            insertDev(addDevitem);
                                        }
                                    }

                                }
                                else if(MainApplication.COMMON_INSERT){

                                    // Same flow for common insert, with the longer 120-second
                                    // window from initCommonLinkServer.
                                    if(null == MainApplication.TASK_FOR_COMMONLINK){
                                        initCommonLinkServer();
                                    }

                                    if(!addDevitem.isAddCheck()){
                                        if(null == MainApplication.GROUP_ITEM){
                                            insertDevAndGroupAndCtrlUser(addDevitem);
                                        }
                                        else{
                                            insertDev(addDevitem);
                                        }
                                    }

                                }
                            }
                        }
                    }


                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        };

        Timer timer = new Timer();
        // The 500 ms is fixed delay. Each run also lasts as long as receivePackager and the 500 ms
        // or 3 s sleeps in the code above and in the insert methods, so the real spacing can be
        // much longer.
        timer.schedule(MainApplication.TASK_FOR_DEV_UDP, 0, 500);
    }
    /**
     * initial easyLink insert device
     */
    public void initEasyLinkServer()
    {
        // Window task: a single run counts EASY_LINK_INSERT_COUNT up to 30 with one-second sleeps,
        // about 30 seconds from zero. It then stops FIRST_CONFIG transmitting, clears
        // EASY_LINK_INSERT and the counter, and cancels and clears itself, which closes the insert
        // window that controlUdp checks.
        MainApplication.TASK_FOR_EASYLINK = new CommTimerTask()
        {

            @Override
            public void run()
            {
                try
                {
                    // The counter is a static field, so any value it already holds shortens the
                    // wait; starting at 10 leaves about 20 one-second steps.
                    while(MainApplication.EASY_LINK_INSERT_COUNT < 30)
                    {
                        MainApplication.EASY_LINK_INSERT_COUNT++;
                        Thread.sleep(1000);
                    }

                    if(MainApplication.FIRST_CONFIG != null){
                        MainApplication.FIRST_CONFIG.stopTransmitting();
                    }

                    MainApplication.EASY_LINK_INSERT = false;
                    MainApplication.EASY_LINK_INSERT_COUNT = 0;
                    // Cancelling and nulling TASK_FOR_EASYLINK lets a later easy-link reply open a
                    // new window. If an exception ends the run before this, the field stays set
                    // and controlUdp won't start another window.
                    MainApplication.TASK_FOR_EASYLINK.cancel();
                    MainApplication.TASK_FOR_EASYLINK = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        };

        Timer timer = new Timer();
        // The period of 60,000,000 ms is about 16.7 hours, far longer than the 30-second loop.
        // Since the task cancels itself at the end, in practice it runs once.
        timer.schedule(MainApplication.TASK_FOR_EASYLINK, 0, 60000000);
    }
    /**
     * initial common insert when more device
     */
    public void initCommonLinkServer()
    {
        // Same window pattern as initEasyLinkServer, but counts COMMON_INSERT_COUNT to 120 (about
        // two minutes from zero) and only clears COMMON_INSERT, with no transmitter to stop.
        MainApplication.TASK_FOR_COMMONLINK = new CommTimerTask()
        {

            @Override
            public void run()
            {
                try
                {
                    while(MainApplication.COMMON_INSERT_COUNT < 120)
                    {
                        MainApplication.COMMON_INSERT_COUNT++;
                        Thread.sleep(1000);
                    }

                    MainApplication.COMMON_INSERT = false;
                    MainApplication.COMMON_INSERT_COUNT = 0;
                    MainApplication.TASK_FOR_COMMONLINK.cancel();
                    // Clearing the field lets the next common insert reply in controlUdp open a
                    // new window.
                    MainApplication.TASK_FOR_COMMONLINK = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        };

        Timer timer = new Timer();
        timer.schedule(MainApplication.TASK_FOR_COMMONLINK, 0, 60000000);
    }
    /**
     * insert device and group and ctrlUser
     *
     * @param addDevitem
     * @throws InterruptedException
     */
    public void insertDevAndGroupAndCtrlUser(DevItem addDevitem) throws InterruptedException{

        // Reached when no GROUP_ITEM exists. Default data is inserted under the fixed key
        // LOCAL0000000001, and getCreateInfo and getCtrlUserInfo are called with true before the
        // device is saved, so saveDevice runs after that setup.
        SQLiteOperator.getInstance(this).insertDefaultData("LOCAL0000000001");

        mainApplication.getCreateInfo(true);

        mainApplication.getCtrlUserInfo(true);

        // When saveDevice returns false, the stored entry with the same serial receives the
        // queries; when it returns true, the new item does. Both paths send a voltage and current
        // query, wait 3 s, then call sendWifiWap, and the search loop stops at the first match.
        boolean isSucc = mainApplication.saveDevice(addDevitem);

        if(!isSucc){

            List<DevItem> devList = mainApplication.getDeviceInfo(false);
            for(DevItem devItem : devList){
                if(devItem.getDevSn().trim().equals(addDevitem.getDevSn().trim()) && !addDevitem.isAddCheck()){
                    SocketCommunication.getInstance().sendWifiVoltageAndCurrent(devItem);
                    Thread.sleep(3000);
                    SocketCommunication.getInstance().sendWifiWap(devItem);
                    break;
                }
            }
        }
        else{
            SocketCommunication.getInstance().sendWifiVoltageAndCurrent(addDevitem);
            Thread.sleep(3000);
            SocketCommunication.getInstance().sendWifiWap(addDevitem);
        }

        // Only during an easy-link insert is AddNewDeviceEasyLinkActivity told, with
        // insert_device_success: followed by the serial, e.g. insert_device_success:0001ABCDEF.
        // The home page refresh is sent in both modes.
        if(MainApplication.EASY_LINK_INSERT){
            mainApplication.sendBroadcastToUi(AddNewDeviceEasyLinkActivity.class,
                            "insert_device_success:" + addDevitem.getDevSn());
        }

        mainApplication.sendBroadcastToUi(NewHomePageActivity.class, "update_switch");
    }
    /**
     * insert device
     *
     * @param addDevitem
     * @throws InterruptedException
     */
    public void insertDev(DevItem addDevitem) throws InterruptedException{
        // Same save-then-query sequence as insertDevAndGroupAndCtrlUser, without inserting default
        // data; controlUdp uses it when GROUP_ITEM already exists.
        boolean isSucc = mainApplication.saveDevice(addDevitem);

        if(!isSucc){

            List<DevItem> devList = mainApplication.getDeviceInfo(false);
            for(DevItem devItem : devList){
                if(devItem.getDevSn().trim().equals(addDevitem.getDevSn().trim()) && !addDevitem.isAddCheck()){
                    SocketCommunication.getInstance().sendWifiVoltageAndCurrent(devItem);
                    Thread.sleep(3000);
                    SocketCommunication.getInstance().sendWifiWap(devItem);
                    break;
                }
            }
        }
        else{
            SocketCommunication.getInstance().sendWifiVoltageAndCurrent(addDevitem);
            // An interrupt during either 3 s sleep propagates to the catch in controlUdp, which
            // skips the broadcasts below.
            Thread.sleep(3000);
            SocketCommunication.getInstance().sendWifiWap(addDevitem);
        }

        if(MainApplication.EASY_LINK_INSERT){
            mainApplication.sendBroadcastToUi(AddNewDeviceEasyLinkActivity.class,
                    "insert_device_success:" + addDevitem.getDevSn());
        }
        mainApplication.sendBroadcastToUi(NewHomePageActivity.class, "update_switch");
    }

    /**
     * Judge the needs to control equipment timer
     */
    public void controlDev()
    {
        // Staleness task, every 10 s: each stored device with a last activity time that has gone
        // too long without activity gets devNetType 0 and resetDeviceOnline is called for it. The
        // home page is then refreshed and a new voltage and current query is sent.
        MainApplication.TASK_FOR_DEV_ROBIN = new CommTimerTask()
        {

            @Override
            public void run()
            {
                try
                {
                    // Skipped entirely when NET_TYPE is 3. The thresholds below depend on
                    // NET_TYPE: 2 for type 1 and 15 for type 2, in getTimeDiff's units.
                    if (MainApplication.NET_TYPE != 3) // 判断联网类型
                    {
                        List<DevItem> deviceList = mainApplication.getDeviceInfo(false);
                        if (null != deviceList)
                        {
                            for (DevItem devItem : deviceList)
                            {
                                // Devices with no last activity time are never marked here,
                                // whatever the network type.
                                if(devItem.getLastActivityTime() != null && MainApplication.NET_TYPE == 1){
                                    if (mainApplication.getTimeDiff(devItem.getLastActivityTime()) >= 2L)
                                    {
                                        devItem.setDevNetType(0);
                                        mainApplication.resetDeviceOnline(devItem);
                                        mainApplication.sendBroadcastToUi(
                                                NewHomePageActivity.class, "update_switch");
                                        // 设备有IP时同时走局域网和服务器查询
                                        if(devItem.getDevIp() != null){
                                            // With a known IP the query goes both over Wi-Fi and
                                            // through the server; without one it goes only through
                                            // the server.
                                            SocketCommunication.getInstance().sendWifiVoltageAndCurrent(devItem);
                                            SocketCommunication.getInstance().sendServerVoltageAndCurrent(devItem);
                                            // Each stale device costs a 2 s sleep, so five stale
                                            // devices make one run last at least 10 s, and the
                                            // fixed-delay timer then waits another 10 s before the
                                            // next run.
                                            Thread.sleep(2000);
                                        }
                                        else{
                                            SocketCommunication.getInstance().sendServerVoltageAndCurrent(devItem);
                                            Thread.sleep(2000);
                                        }
                                    }
                                }
                                else if(devItem.getLastActivityTime() != null && MainApplication.NET_TYPE == 2){
                                    if (mainApplication.getTimeDiff(devItem.getLastActivityTime()) >= 15L)
                                    {
                                        devItem.setDevNetType(0);
                                        mainApplication.resetDeviceOnline(devItem);
                                        mainApplication.sendBroadcastToUi(NewHomePageActivity.class, "update_switch");
                                        SocketCommunication.getInstance().sendServerVoltageAndCurrent(devItem);
                                        Thread.sleep(2000);
                                    }
                                }
                            }
                        }
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        };

        Timer timer = new Timer();
        timer.schedule(MainApplication.TASK_FOR_DEV_ROBIN, 0, 10000);
    }

    /**
     * control systemServer when user requestIp,connDownLoad
     */
    public void controlSystemServer()
    {
        // Connection loop on a pooled thread. Each pass, spaced by 3 s, advances one step of a
        // chain: resolve the server domain, request the phone address, connect the socket, log in,
        // then start heartbeat and upload. A step runs only when the earlier ones have results, so
        // clearing an earlier value sends the loop back to that step.
        CachedThreadPool.execute(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    while (!destroyed)
                    {
                        try
                        {
                            // With NET_TYPE 3 a pass does nothing except the closing sleep.
                            if (MainApplication.NET_TYPE != 3)
                            {
                                // 当未获取到域名时
                                if (null == SocketCommunication.SERVER_ADDRESS)
                                {
                                    // DOMAIN_COUNT counts failed lookups. From 0 it goes to 1, 2
                                    // and 3 with no broadcast; on the fourth unresolved pass it
                                    // sees 3, sends NOT_DOMAIN, resets to 0 and counts 1 again.
                                    // After that the UI is told every third pass.
                                    if (MainApplication.DOMAIN_COUNT > 2)
                                    {
                                        mainApplication.sendBroadcastToUi(mainApplication.getCurrentActivityClass(), NOT_DOMAIN);
                                        MainApplication.DOMAIN_COUNT = 0;
                                    }
                                    Thread.sleep(1000);
                                    MainApplication.DOMAIN_COUNT++;
                                    // A non-null result from resolveDomain moves the next pass on
                                    // to the phone address step.
                                    SocketCommunication.SERVER_ADDRESS = mainApplication.resolveDomain();
                                }
                                else if (null == SocketCommunication.PHONE_ADDRESS)
                                {
                                    // Same counting as the domain step: NOT_REQUEST_IP goes out on
                                    // the fourth failed pass and every third after. PHONE_ADDRESS
                                    // is not set in this loop, so the step repeats until other
                                    // code sets it.
                                    if (MainApplication.REQUEST_IP_COUNT > 2)
                                    {
                                        mainApplication.sendBroadcastToUi(
                                                mainApplication.getCurrentActivityClass(), NOT_REQUEST_IP);
                                        MainApplication.REQUEST_IP_COUNT = 0;
                                    }
                                    Thread.sleep(1000);
                                    MainApplication.REQUEST_IP_COUNT++;
                                    SocketCommunication.getInstance().sendServerIp();
                                }
                                else if (null != SocketCommunication.SERVER_SOCKET && SocketCommunication.SERVER_SOCKET.isConnected() && !SocketCommunication.SERVER_SOCKET.isClosed())
                                {
                                    // With a live socket and no login yet, userIsLogin decides. A
                                    // true result starts the 15 s login task once; a false one
                                    // cancels any running login task.
                                    if (!MainApplication.IS_LOGIN_SUCCESS)
                                    {
                                        // 判断用户是否已经登陆
                                        boolean isLogin = mainApplication.userIsLogin();
                                        if (isLogin)
                                        {
                                            if (null == MainApplication.TASK_FOR_LOGIN)
                                            {
                                                sendLogin(); // 第一次登陆
                                            }
                                        }
                                        else
                                        {
                                            if (null != MainApplication.TASK_FOR_LOGIN)
                                            {
                                                MainApplication.TASK_FOR_LOGIN.cancel();
                                                MainApplication.TASK_FOR_LOGIN = null;
                                            }
                                        }
                                    }
                                    else if (MainApplication.IS_LOGIN_SUCCESS)
                                    {

                                        // After login success the heartbeat and upload tasks are
                                        // each started once, guarded by their null fields, and any
                                        // leftover login task is cancelled.
                                        if (null == MainApplication.TASK_FOR_HEART)
                                        {
                                            sendHeart();
                                        }
                                        // 上传数据任务为空时启动上传任务
                                        if (null == MainApplication.TASK_FOR_UPLOAD)
                                        {
                                            submitLocalUserData();
                                        }

                                        if(null != MainApplication.TASK_FOR_LOGIN)
                                        {
                                            MainApplication.TASK_FOR_LOGIN.cancel();
                                            MainApplication.TASK_FOR_LOGIN = null;
                                        }

                                    }
                                }
                                else // Socket通道断开时开启socket
                                {
                                    // Socket not live, so connServer is tried every pass. On the
                                    // fourth failed pass PHONE_ADDRESS is cleared and
                                    // NOT_CONN_SOCKET is sent, so the following pass goes back to
                                    // requesting the phone address.
                                    if (MainApplication.SOCKET_COUNT > 2)
                                    {
                                        SocketCommunication.PHONE_ADDRESS = null;
                                        mainApplication.sendBroadcastToUi(
                                                mainApplication.getCurrentActivityClass(), NOT_CONN_SOCKET);
                                        MainApplication.SOCKET_COUNT = 0;
                                    }
                                   Thread.sleep(1000);
                                   MainApplication.SOCKET_COUNT++;
                                   SocketCommunication.getInstance().connServer();
                                }

                                // Runs after every branch, so the staleness timer starts as soon
                                // as a phone number is known, even before the socket is up.
                                if (null == MainApplication.TASK_FOR_DEV_ROBIN && null != MainApplication.PHONE)
                                {
                                    controlDev();
                                }

                            }
                        }
                        catch (InterruptedException e)
                        {
                            throw e; // an interrupt still ends the loop
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // The 3 s pause follows every pass, including failed ones. A step that
                        // also sleeps 1 s therefore takes about 4 s per attempt.
                        Thread.sleep(3000);
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * send login to local servers when login success
     */
    public synchronized void sendLogin()
    {
        // Login task, every 15 s: while IS_LOGIN_SUCCESS is false, it reloads the phone number and
        // password from the LOGIN preferences into MainApplication and sends them. Once login has
        // succeeded it cancels and clears itself. controlSystemServer also cancels it after
        // success or when userIsLogin is false.
        MainApplication.TASK_FOR_LOGIN = new CommTimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    if (!MainApplication.IS_LOGIN_SUCCESS)
                    {
                        // 读取保存的登陆信息并发送登陆
                        MainApplication.PHONE = mainApplication.getSharedPreferences("LOGIN", "phoneNum");
                        MainApplication.PASSWORD = mainApplication.getSharedPreferences("LOGIN", "password");
                        // Reading the preferences on every attempt means a changed stored login is
                        // used on the next try.
                        SocketCommunication.getInstance().sendLogin(MainApplication.PHONE, MainApplication.PASSWORD);
                    }
                    else
                    {
                        MainApplication.TASK_FOR_LOGIN.cancel();
                        MainApplication.TASK_FOR_LOGIN = null;
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };

        Timer timer = new Timer();
        timer.schedule(MainApplication.TASK_FOR_LOGIN, 0, 15000);

    }

    /**
     * Heart synchronization
     */
    public synchronized void sendHeart()
    {

        // Heartbeat task: calls SocketCommunication.sendHeart only while the network type isn't 3,
        // a phone number is set and login has succeeded. Otherwise the tick is skipped but the
        // task stays scheduled.
        MainApplication.TASK_FOR_HEART = new CommTimerTask()
        {

            @Override
            public void run()
            {
                try
                {
                    if (MainApplication.NET_TYPE != 3 && null != MainApplication.PHONE && MainApplication.IS_LOGIN_SUCCESS)
                    {
                        SocketCommunication.getInstance().sendHeart();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };

        Timer timer = new Timer();
        // 900000 ms is 15 minutes. With a delay of 0, the first heartbeat attempt is immediate.
        timer.schedule(MainApplication.TASK_FOR_HEART, 0, 900000);
    }

    /**
     * upload user instance only once
     */
    public synchronized void submitLocalUserData()
    {
        // Upload check task, every 20 s. It sends sendCheckIsCreate when all of these hold: PHONE
        // equals GROUP_ITEM's creator, the network type isn't 3, the IS_UPLOAD_SERVER isUpload
        // preference is false and IS_DOWNLOAD_SUCCESS is true. It sends again every 20 s for as
        // long as they hold.
        MainApplication.TASK_FOR_UPLOAD = new CommTimerTask()
        {

            @Override
            public void run()
            {
                try
                {
                    Log.i(TAG, "test submitLocalUserData come in");

                    if ((null != MainApplication.PHONE)
                            && (null != MainApplication.GROUP_ITEM)
                            && MainApplication.PHONE.trim().equals(
                            MainApplication.GROUP_ITEM.getCreateUser())
                            && MainApplication.NET_TYPE != 3)
                    {
                        boolean isUpload = mainApplication.getSharedPreferencesForBoolean("IS_UPLOAD_SERVER", "isUpload");

                        Log.i(TAG, "test isUpload:" + isUpload);

                        Log.i(TAG, "test IS_DOWNLOAD_SUCCESS:" + MainApplication.IS_DOWNLOAD_SUCCESS);

                        if (!isUpload && MainApplication.IS_DOWNLOAD_SUCCESS)
                        {
                            SocketCommunication.getInstance().sendCheckIsCreate();
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any exception here closes the server socket and clears SERVER_SOCKET, which
                    // makes controlSystemServer reconnect on its next pass.
                    if (null != SocketCommunication.SERVER_SOCKET)
                    {
                        tcpClient.closeSocket(SocketCommunication.SERVER_SOCKET_TYPE);
                        SocketCommunication.SERVER_SOCKET = null;
                    }
                    e.printStackTrace();
                }

            }
        };

        Timer timer = new Timer();
        timer.schedule(MainApplication.TASK_FOR_UPLOAD, 0, 20000);
    }

    /**
     * service thread of receiveServerPackager
     */
    public void receiveServerThread()
    {
        // Reader loop: calls receiveServerPackager with a 10 ms pause between calls until
        // destroyed is set.
        CachedThreadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (!destroyed)
                    {
                        receiveServerPackager();
                        Thread.sleep(10);
                    }
                }
                catch (Exception e)
                {
                    // receiveServerPackager catches its own exceptions, so this handler is mainly
                    // reached by an interrupt during the sleep. The loop then ends for good and
                    // the server socket is closed.
                    if (null != SocketCommunication.SERVER_SOCKET)
                    {
                        tcpClient.closeSocket(SocketCommunication.SERVER_SOCKET_TYPE);
                        SocketCommunication.SERVER_SOCKET = null;
                    }
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * receive servers message
     *
     */
    public void receiveServerPackager()
    {
        try
        {
            // Reads only when the server socket is connected and open and the phone address is
            // known. Otherwise it returns at once, and the reader loop tries again after 10 ms.
            if (null != SocketCommunication.SERVER_SOCKET && SocketCommunication.SERVER_SOCKET.isConnected() && !SocketCommunication.SERVER_SOCKET.isClosed() && null != SocketCommunication.PHONE_ADDRESS)
            {

                int sumLength = 0;

                // One read may hold several frames back to back; sumLength is the offset of the
                // current frame within byteServer.
                byte[] byteServer = tcpClient.getServerPackager(SocketCommunication.SERVER_SOCKET_TYPE);

                int length; // 接收的数据长度

                String lengthStr;

                // A frame's length sits at offsets 4 and 5. When byte 5 is nonzero both bytes go
                // to bytesToInt; when it is zero only byte 4 goes to byteToInt. A buffer shorter
                // than six bytes throws here, and the catch below drops the socket.
                String serverState = dataConverter.bytesToHexString(byteServer[5]);

                byte[] byteHead = new byte[4]; // 包头(4字节)

                // 长度字段为一个字节还是两个字节
                if (null != serverState && !serverState.trim().equals("00"))
                {
                    length = dataConverter.bytesToInt(byteServer[4],
                            byteServer[5]);
                }
                else
                {
                    length = dataConverter.byteToInt(byteServer[4]);
                }

                // A length of 0 ends parsing at once. Otherwise each turn of the loop consumes one
                // frame and reads the next length from offsets sumLength+4 and sumLength+5.
                if (length != 0)
                {
                    while (length != 0)
                    {
                        if (length > 13)
                        {
                            // A long frame covers the protocol head plus length plus 3 bytes; with
                            // length 20 and an h-byte head it takes h+23 bytes. A frame that would
                            // run past the end of the buffer stops parsing, and its bytes are
                            // dropped along with this read.
                            int contentLength = MainApplication.PROTOCOL_HEAD.length + length + 3;
                            if (sumLength + contentLength > byteServer.length)
                            {
                                break;
                            }
                            byte[] byteContent = new byte[contentLength];
                            System.arraycopy(byteServer, sumLength, byteContent, 0, byteContent.length);
                            // Only frames whose first four bytes match the fixed header are
                            // dispatched; others are still skipped by their computed length.
                            System.arraycopy(byteContent,0,byteHead,0,4);
                            if(byteHead[0] == -2 && byteHead[1] == -2 && byteHead[2] == -2 && byteHead[3] == 105){

                                // Byte 6 of the frame, as a hex string, picks the
                                // SocketCommunication handler. The 3E and 7F checks upper-case the
                                // string so either letter case matches, and an unlisted value is
                                // skipped without a log line.
                                lengthStr = dataConverter.bytesToHexString(byteContent[6]);
                                if (null != lengthStr && lengthStr.trim().equals("96"))
                                {
                                    Log.i(TAG,"receiveServerPackager 接收IP来自"
                                                    + SocketCommunication.SERVER_SOCKET.getInetAddress().toString().trim()
                                                    + "设备数据96为:" + dataConverter.bytesToHexString(byteContent).toUpperCase());
                                    SocketCommunication.getInstance().receiveTactics(byteContent, null, 3);
                                }

                                else if (null != lengthStr && lengthStr.trim().toUpperCase().equals("3E"))
                                {
                                    Log.i(TAG, "receiveServerPackager 接收IP来自"
                                                    + SocketCommunication.SERVER_SOCKET.getInetAddress().toString().trim()
                                                    + "设备数据3E");
                                    SocketCommunication.getInstance().receiveDynamicPwd(byteContent);
                                }
                                else if (null != lengthStr && lengthStr.trim().equals("90"))
                                {
                                    Log.i(TAG, "receiveServerPackager 接收IP来自"
                                                    + SocketCommunication.SERVER_SOCKET.getInetAddress().toString().trim()
                                                    + "设备数据90为:" + dataConverter.bytesToHexString(byteContent).toUpperCase());
                                    SocketCommunication.getInstance().receiveDeviceSwitchState(byteContent, null, 1);
                                }
                                else if (null != lengthStr && lengthStr.trim().equals("91"))
                                {
                                    Log.i(TAG, "receiveServerPackager 接收IP来自"
                                                    + SocketCommunication.SERVER_SOCKET.getInetAddress().toString().trim()
                                                    + "设备数据91为:" + dataConverter.bytesToHexString(byteContent).toUpperCase());
                                    SocketCommunication.getInstance().receiveDeviceSwitchData(byteContent, null, 2);
                                }
                                else if (null != lengthStr && lengthStr.trim().equals("94"))
                                {
                                    Log.i(TAG, "receiveServerPackager 接收IP来自"
                                                    + SocketCommunication.SERVER_SOCKET.getInetAddress().toString().trim()
                                                    + "设备数据94为:" + dataConverter.bytesToHexString(byteContent).toUpperCase());
                                    SocketCommunication.getInstance().receiveDeviceTime(byteContent, null, 4);
                                }
                                else if (null != lengthStr && lengthStr.trim().equals("95"))
                                {
                                    Log.i(TAG, "receiveServerPackager 接收IP来自"
                                                    + SocketCommunication.SERVER_SOCKET.getInetAddress().toString().trim()
                                                    + "设备数据95为:" + dataConverter.bytesToHexString(byteContent).toUpperCase());
                                    SocketCommunication.getInstance().receiveSetTactics(byteContent, null, 3);
                                }
                                else if (null != lengthStr && lengthStr.trim().equals("49"))
                                {
                                    Log.i(TAG, "receiveServerPackager 接收IP来自"
                                                    + SocketCommunication.SERVER_SOCKET.getInetAddress().toString().trim()
                                                    + "设备数据49为:" + dataConverter.bytesToHexString(byteContent).toUpperCase());
                                    SocketCommunication.getInstance().sendDownLoadServerPack(byteContent);
                                }
                                else if (null != lengthStr && lengthStr.trim().equals("48"))
                                {
                                    Log.i(TAG, "receiveServerPackager 接收IP来自"
                                                    + SocketCommunication.SERVER_SOCKET.getInetAddress().toString().trim()
                                                    + "设备数据48为:" + dataConverter.bytesToHexString(byteContent).toUpperCase());
                                    SocketCommunication.getInstance().receiveHistoryData(byteContent);
                                }
                                else if (null != lengthStr && lengthStr.trim().equals("40"))
                                {
                                    Log.i(TAG, "receiveServerPackager 接收IP来自"
                                                    + SocketCommunication.SERVER_SOCKET.getInetAddress().toString().trim()
                                                    + "设备数据40为:" + dataConverter.bytesToHexString(byteContent).toUpperCase());
                                    SocketCommunication.getInstance().receiveLoginData(byteContent);
                                }
                                else if (null != lengthStr && lengthStr.trim().equals("42"))
                                {
                                    Log.i(TAG, "receiveServerPackager 接收IP来自"
                                                    + SocketCommunication.SERVER_SOCKET.getInetAddress().toString().trim()
                                                    + "设备数据42为:" + dataConverter.bytesToHexString(byteContent).toUpperCase());
                                    SocketCommunication.getInstance().receiveDownLoadResolve(byteContent);
                                }
                                else if (null != lengthStr && lengthStr.trim().equals("46"))
                                {
                                    Log.i(TAG, "receiveServerPackager 接收IP来自"
                                                    + SocketCommunication.SERVER_SOCKET.getInetAddress().toString().trim()
                                                    + "设备数据46为:" + dataConverter.bytesToHexString(byteContent).toUpperCase());
                                    SocketCommunication.getInstance().receiveExitGroup(byteContent);
                                }
                                else if (null != lengthStr && lengthStr.trim().equals("44"))
                                {
                                    Log.i(TAG, "receiveServerPackager 接收IP来自"
                                                    + SocketCommunication.SERVER_SOCKET.getInetAddress().toString().trim()
                                                    + "设备数据44为:" + dataConverter.bytesToHexString(byteContent).toUpperCase());
                                    SocketCommunication.getInstance().receiveUploadData(byteContent);
                                }
                                else if (null != lengthStr && lengthStr.trim().toUpperCase().equals("7F"))
                                {
                                    Log.i(TAG, "receiveServerPackager 接收IP来自"
                                                    + SocketCommunication.SERVER_SOCKET.getInetAddress().toString().trim()
                                                    + "设备数据7F为:" + dataConverter.bytesToHexString(byteContent).toUpperCase());
                                    SocketCommunication.getInstance().receiveSoftWareUpdate(byteContent);
                                }
                            }
                            // Moves past the frame. If fewer than six bytes remain from the new
                            // offset, there is no length field to read and parsing stops.
                            sumLength += byteContent.length;
                            if (sumLength + 5 >= byteServer.length)
                            {
                                break;
                            }
                            lengthStr = dataConverter.bytesToHexString(byteServer[sumLength + 5]);
                            // 长度字段为一个字节还是两个字节
                            if (null != lengthStr && !lengthStr.trim().equals("00"))
                            {
                                length = dataConverter.bytesToInt(
                                        byteServer[sumLength + 4],
                                        byteServer[sumLength + 5]);
                            }
                            else
                            {
                                length = dataConverter.byteToInt(byteServer[sumLength + 4]);
                            }
                        }
                        else
                        {
                            // 短包直接跳过
                            if (length == 13)
                            {
                                sumLength += 20;
                            }
                            else
                            {
                                sumLength += 16;
                            }
                            if (sumLength + 5 >= byteServer.length)
                            {
                                break;
                            }
                            lengthStr = dataConverter.bytesToHexString(byteServer[sumLength + 5]);
                            // 长度字段为一个字节还是两个字节
                            if (null != lengthStr && !lengthStr.trim().equals("00"))
                            {
                                length = dataConverter.bytesToInt(
                                        byteServer[sumLength + 4],
                                        byteServer[sumLength + 5]);
                            }
                            else
                            {
                                length = dataConverter.byteToInt(byteServer[sumLength + 4]);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any read or parse error closes the server socket and clears SERVER_SOCKET.
            // controlSystemServer then sees no live socket and reconnects, counting toward
            // NOT_CONN_SOCKET.
            if (null != SocketCommunication.SERVER_SOCKET)
            {
                tcpClient.closeSocket(SocketCommunication.SERVER_SOCKET_TYPE);
                SocketCommunication.SERVER_SOCKET = null;
            }
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // Adds nothing to the default behavior. All setup happens in onCreate, so repeated start
        // requests to a running service don't start extra loops.
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Setting destroyed lets both pooled loops exit at their next while check, which for
        // controlSystemServer can be about 4 s later. Cancelling and clearing TASK_FOR_START_UDP
        // lets the next onCreate create a fresh watcher.
        destroyed = true;
        if (null != MainApplication.TASK_FOR_START_UDP)
        {
            MainApplication.TASK_FOR_START_UDP.cancel();
            MainApplication.TASK_FOR_START_UDP = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind to this service; it runs through start
        // requests.
        return null;
    }

}
