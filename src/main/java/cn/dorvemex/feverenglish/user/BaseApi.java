/*
 * Holds the shared endpoint base addresses and the user-facing error texts that VolleyErrorHelper
 * returns for each kind of network failure.
 */
package cn.dorvemex.feverenglish.user;

public class BaseApi {

    public static String USERHOST = "https://user.edu-vendor.example";
    public static String RESHOST = "https://res.edu-vendor.example";
    /**
     * Computed once when the class initializes, so reassigning the non-final USERHOST or RESHOST
     * later leaves userUri and resUri pointing at the old host.
     */
    protected static String userUri = USERHOST + "/index.php";
    protected static String resUri = RESHOST + "/index.php";
    public static String REGISTERBYMOBILEURI = "https://account.edu-vendor.example/mobile/register";
    public static String GETMSGURI = "https://account.edu-vendor.example/mobile/verify";
    public static String ACCOUNTSTATUSURI = "https://account.edu-vendor.example/member/status";
    public static String ACCOUNTCOUNTURI = "https://account.edu-vendor.example/member/count";
    public static String RESETPWBYMOBILE = "https://account.edu-vendor.example/mobile/resetpwd";


    public static String TimoutError = "连接超时";
    public static String NoInternet = "网络连接失败";
    public static String ServerProblem = "服务器连接出错";
    public static String Generic_error = "未知错误";
}
