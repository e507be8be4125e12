/*
 * Verifies the game's main file, and the script files it lists, against expected MD5 values,
 * restoring missing copies from the APK assets first. checkMainFile runs doCheckMainFile and then
 * doCheckCode; because of the short-circuit, the second runs only if the first passes. Either
 * failure posts a blocking dialog whose one button restarts the activity. A present file whose
 * hash does not match is deleted before the check fails. An exception caught by either check is
 * printed and counts as a pass.
 */
package us.brivitra.res;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import us.brivitra.ErrorCode;
import us.brivitra.MainActivity;
import us.brivitra.magician.R;
import us.brivitra.utils.LogUtil;

public class MainFileCheck {
    private final String TAG = "JS " + MainFileCheck.class.getSimpleName();


    public MainFileCheck() {
    }

    public void checkMainFile(MainActivity act) {

        LogUtil.d(TAG, "checkMainFile->" + act.DownloadURL);

        if (!doCheckMainFile(act, act.DownloadURL) || !doCheckCode(act)) {
            mainCheatError(act);
        }
    }

    /**
     * Everything before the last '/'. A path without '/' makes lastIndexOf return -1 and substring
     * throw, which checkAssetsFile catches.
     */
    private String getFilePath(String file) {
        return file.substring(0, file.lastIndexOf("/"));
    }

    // 检查assets 下的文件是否存在
    private void checkAssetsFile(MainActivity act, String name, String targetFile) {
        LogUtil.d(TAG, "checkAssetsFile->" + name + " : " + targetFile);

        InputStream inputStream = RESDownloader.getAssetsFile(act, "game/" + name);
        if (inputStream != null) {
            try (inputStream) {
                //创建文件目录并生成文件
                String dir = getFilePath(targetFile);
                File dirFile = new File(dir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                File file = new File(targetFile);
                if (!file.exists()) {
                    FileOutputStream fos = new FileOutputStream(targetFile);
                    byte[] buffer = new byte[1024];
                    int byteCount = 0;
                    while ((byteCount = inputStream.read(buffer)) != -1) {//循环从输入流读取 buffer字节
                        fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                    }
                    fos.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    // 检查代码片段
    private boolean doCheckCode(MainActivity act) {
        // Reads the first <script> line of the main file, strips every "<script>//", and splits
        // the rest on ';' into entries of the form path,md5. For "<script>//a.js,x1;b.js,x2" the
        // entries are "a.js,x1" and "b.js,x2". The first entry that fails ends the check with
        // false.
        try {
            String str = MainFileCheck.getCodeFileMD5Str(act.getMainFile());
            if (str != null && str.length() > 0) {
                str = str.replaceAll("<script>\\/\\/", "");
                String formatStr[] = str.split(";");

                if (formatStr.length > 0) {
                    for (int i = 0; i < formatStr.length; i++) {
                        LogUtil.d(TAG, "doCheckCode->" + formatStr[i]);

                        if (!doCheckCodeMd5(act, formatStr[i])) {
                            LogUtil.e(TAG, "doCheckCode error->" + formatStr[i]);
                            return false;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private boolean doCheckCodeMd5(MainActivity act, String codeMd5) {
        // Entries that are empty, or that do not split into exactly two parts on ',', are skipped
        // as passes.
        if (codeMd5.isEmpty())
            return true;

        String formatStr[] = codeMd5.split(",");
        if (formatStr.length != 2)
            return true;

        // The entry path is joined to preloadPath by plain concatenation, and a missing file there
        // is first restored from assets.
        String resFilePath = act.nativeAndroid.config.preloadPath + formatStr[0];
        // 如果文件不存在就用assets下的文件覆盖
        checkAssetsFile(act, formatStr[0], resFilePath);


        MD5Util util = new MD5Util();

        String md5 = util.getFileMD5(resFilePath);
        LogUtil.d(TAG, "doCheckCodeMd5->" + formatStr[1]);
        // A file that is still missing gives a null hash and passes. Only a present file whose
        // hash differs, compared ignoring case, is deleted and fails.
        if (md5 != null && !md5.equalsIgnoreCase(formatStr[1])) {
            LogUtil.e(TAG, "doCheckCodeMd5 error->" + formatStr[1]);
            removeFile(resFilePath);

            return false;
        }

        return true;
    }

    /**
     * Returns the first line containing "<script>", or "" when the file is missing, has no such
     * line or cannot be read. The try-with-resources closes the reader on the early return too.
     */
    public static String getCodeFileMD5Str(String filePath) {
        LogUtil.e("MainFileCheck", "getCodeFileMD5Str ->" + filePath);

        File file = new File(filePath);
        FileReader reader;

        try {

            if (file.exists()) {
                reader = new FileReader(file);

                try (BufferedReader bufferedReader = new BufferedReader(reader)) {
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        if (line.contains("<script>"))
                            return line;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return "";
    }

    private boolean doCheckMainFile(MainActivity act, String downloadURL) {

        try {
            // 如果不存在游戏文件，就释放一份
            File file = new File(act.getMainFile());
            // A missing main file is restored only when the asset root lists a name equal to
            // mainName; checkAssetsFile then reads it from the game/ asset folder.
            if (!file.exists()) {
                // 检查是否有assets下的文件
                AssetManager assetManager = act.getAssets();
                String assetsFileList[] = assetManager.list("");
                if (assetsFileList != null) {
                    for (String assetFile : assetsFileList) {
                        if (assetFile.equals(act.resManager.mainName)) //预加载
                        {
                            checkAssetsFile(act, act.resManager.mainName, act.getMainFile());
                            break;
                        }
                    }
                }
            }

            if (downloadURL == null || downloadURL.isEmpty()) {
                return true;
            }


            // downloadURL is parsed as a JSON object, and text that is not valid JSON throws into
            // the catch below, which lets the check pass. Without a mainmd5 key, or with an empty
            // value, nothing is compared.
            JSONObject jsonObject = new JSONObject(downloadURL);
            if (jsonObject.has("mainmd5")) {
                String str = jsonObject.getString("mainmd5");
                if (str.isEmpty())  //忽略mainfile
                {
                    return true;
                }

                String resFilePath = act.getMainFile();

                MD5Util util = new MD5Util();
                String md5 = util.getFileMD5(resFilePath);
                // Unlike in doCheckCodeMd5, a null hash here (file still missing or unreadable)
                // also fails and triggers the delete.
                if (md5 == null || !md5.equalsIgnoreCase(str)) {
                    removeFile(resFilePath);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return true;
    }

    private void removeFile(String filePath) {
        LogUtil.e(TAG, "removeFile ->" + filePath);

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    private void mainCheatError(final MainActivity act) {
        // Dialogs must be built on the UI thread, so the dialog is posted through runOnUiThread,
        // whichever thread called checkMainFile.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainCheatDialog(act);
            }
        });
    }

    private void mainCheatDialog(final MainActivity act) {
        String msg = String.format(act.getString(R.string.get_game_resource_fail), ErrorCode.CHEAT);
        String retry = act.getString(R.string.retry);
        String title = act.getString(R.string.system_prompt);
        Dialog dialog = new AlertDialog.Builder(act).setTitle(title).setMessage(msg)
                .setPositiveButton(retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        act.restart();
                    }
                }).create();
        // Neither back nor an outside tap closes it, so Retry, which calls act.restart(), is the
        // only way on.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        act.setHideVirtualKey(dialog.getWindow());
    }
}
