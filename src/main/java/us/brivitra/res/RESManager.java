/*
 * Drives one resource update for a game URL. onStart downloads the zipped bundle on a worker
 * thread, a successful download starts RESUnzip, and every outcome reaches the listener on the UI
 * thread through resUpdateFinish. A stored flag under dbKey decides whether the download happens:
 * it is saved as false after full success and removed when the version check fails. onInit must
 * run first, since it sets act, listener and all paths and names.
 */
package us.brivitra.res;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import us.brivitra.ErrorCode;
import us.brivitra.MainActivity;
import us.brivitra.fix.SDKInstance;
import us.brivitra.magician.R;
import us.brivitra.net.MyCB;
import us.brivitra.net.MyMD5;
import us.brivitra.utils.LogUtil;

public class RESManager {
    public MyCB.RESProgressListener listener;    //更新进度监听器
    public String serverUrl;        //服务器根目录
    public String outPath;            //游戏本地存储目录
    public String mainName;            //游戏资源名称
    public String zipFileName;
    public String verFileName;    //版本资源名字
    public MainActivity act;
    public RESDownloader downloader;
    public RESUnzip unziper;
    public String dbKey;
    private String TAG = " JS " + RESManager.class.getSimpleName();


    /**
     * 初始化管理器 需要url， 和 listener
     *
     * @param act
     * @param url
     * @param listener
     */
    public void onInit(MainActivity act, String url, MyCB.RESProgressListener listener) {
        this.act = act;
        this.listener = listener;
        int i = url.lastIndexOf('/') + 1;
        serverUrl = url.substring(0, i);

        outPath = act.getFilesDir().getPath() + "/games/"
                + serverUrl.replaceFirst("://", "/").replace(":", "#0A");
        mainName = url.substring(i, url.length());
        zipFileName = mainName + "_ob";
        verFileName = mainName + "_ver";
    }

    public void onStart() {
        new Thread() {
            public void run() {
                // dbKey is only set here, so resUpdateFinish and resourceFailDialog rely on
                // onStart having run.
                dbKey = "resUpdate_" + mainName;
                if (SDKInstance.storage.readData(dbKey, true)) {
                    LogUtil.i(TAG, " download onStart");

                    downloader = new RESDownloader();
					downloader.onStart(RESManager.this, serverUrl, outPath, zipFileName);

                } else {

                    // Code 0 here means no download was made; it leaves the stored flag unchanged.
                    resUpdateFinish(0);
                }

            }
        }.start();
    }

    /**
     * 下载进度
     * @param down
     * @param total
     */
    public void onDownloadProgress(final int down, final int total) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                // Each download step reaches the listener twice, once as type 1 and once as type
                // 0.
                listener.onProgress(1, down, total);
                listener.onProgress(0, down, total);
            }
        });
    }

    /**
     * 下载完成
     * @param code
     */
    public void onDownloadFinish(final int code) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                if (code == 0) {
                    // Only code 0 moves on to unzipping; download codes 1 to 3 go straight to the
                    // listener.
                    onStartUnzip(outPath, zipFileName);
                } else {
                    resUpdateFinish(code);
                }
            }
        });
    }

    /**
     * 开始解压资源
     * @param outPath
     * @param zipFileName
     */
    private void onStartUnzip(String outPath, String zipFileName) {
        LogUtil.i(TAG, " upzip start");

        unziper = new RESUnzip();
        unziper.onStart(this, outPath, zipFileName);
    }

    public void onUnzipProgress(final int cur, final int total) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                listener.onProgress(1, cur, total);
            }
        });
    }

    public void onUnzipFinish(final int code) {
        // Unzip codes are shifted by 100 so they stay apart from download codes: 100 means done,
        // 101 means the zip is missing, 102 means extraction failed.
        resUpdateFinish(code + 100);
    }

    /**
     * 资源加载完成
     * @param code
     */
    private void resUpdateFinish(final int code) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                if (code == 100) {
                    // Only a full success stores false under dbKey, the value onStart reads to
                    // decide on downloading.
                    SDKInstance.storage.saveData(dbKey, false);
                }

                listener.onResult(code);
            }
        });
    }


    // 检查业务层面的文件数据是否一致
    public void checkCodeStart() {
        // Fetches verFileName as "a,b,c" and hashes the local file outPath+b. It raises the error
        // when MyMD5 of that hash followed by a differs from c, ignoring case. Other shapes, a
        // failed fetch or a missing local file raise nothing. The callback runs on checkHasFile's
        // worker thread, so the dialog is posted to the UI thread.
        RESDownloader.checkHasFile(act, serverUrl, verFileName, new MyCB.CheckFileListener() {
            @Override
            public void onResult(int code, String result) {
                if (code == 0 && result.length() > 0) {
                    String formatStr[] = result.split(",");
                    if (formatStr.length == 3) {
                        MD5Util util = new MD5Util();
                        String md5Str = util.getFileMD5(outPath + formatStr[1]);
                        if (md5Str != null) {
                            MyMD5 md5 = new MyMD5();
                            if (!md5.md5(md5Str + formatStr[0]).equalsIgnoreCase(formatStr[2])) {
                                checkCodeError();
                            }
                        }
                    }
                }
            }
        });
    }

    private void checkCodeError() {
        act.runOnUiThread(new Runnable() {
            public void run() {
                resourceFailDialog();
            }
        });
    }

    private void resourceFailDialog() {

        // Removing dbKey drops the false saved after a finished update, so the flag onStart reads
        // no longer holds it.
        SDKInstance.storage.removeData(dbKey);

        String msg = String.format(act.getString(R.string.get_game_resource_fail), ErrorCode.CODE);
        String retry = act.getString(R.string.retry);
        String title = act.getString(R.string.system_prompt);
        Dialog dialog = new AlertDialog.Builder(act).setTitle(title).setMessage(msg)
                .setPositiveButton(retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        act.restart();
                    }
                }).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        act.setHideVirtualKey(dialog.getWindow());
    }
}
