/*
 * Extracts the downloaded zip into its own folder with zip4j on a background thread, reporting
 * progress and a result code to RESManager. onStart reports code 1 at once when the zip file is
 * missing. Otherwise unZip reports 0 after the last entry, or 2 on any exception, including an
 * entry that would land outside the output folder.
 */
package us.brivitra.res;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class RESUnzip {

	private RESManager manager;
	
	public void onStart(RESManager mgr, String outPath, String zipFileName){
		manager = mgr;
		if (!startUnZip(outPath + "/" + zipFileName, outPath)) {
            manager.onUnzipFinish(1);
		}
	}
	
	/**
	 * Returns true as soon as the thread starts; the result arrives later through onUnzipFinish.
	 */
	private boolean startUnZip(final String filePath, final String outPath) {
        File zipFile = new File(filePath);
        if (zipFile.exists()) {
            new Thread(){
            	public void run() {
            		unZip(filePath, outPath);
            	}
            }.start();
            return true;
        }
        return false;
    }
	
	private void unZip(String filePath, String outPath) {
		try {
	        ZipFile zipFile = new ZipFile(filePath);
	        List<FileHeader> fileHeaders = zipFile.getFileHeaders();
	        Iterator<FileHeader> it = fileHeaders.iterator();
	        int index = 0;
	        int maxIndex = fileHeaders.size();
	        createDirectoryIfNeeded(outPath);
	        while (it.hasNext()) {
	            index ++;
	            // Progress is counted before each entry, directories included, so 5 entries report
	            // 1/5 through 5/5.
	            manager.onUnzipProgress(index, maxIndex);

	            FileHeader fileHeader = it.next();

	            String fileName = fileHeader.getFileName();
	            String path = outPath + File.separator
	                    + fileName;
	            checkEntryInside(outPath, path, fileName);
	            if (fileHeader.isDirectory()) {
	                createDirectoryIfNeeded(path);
	                continue;
	            }
	            InputStream is = zipFile.getInputStream(fileHeader);
	            File newFile = new File(path);
	            createDirectoryIfNeeded(newFile.getParent());
	            newFile.createNewFile();
	            try (is; OutputStream os = new FileOutputStream(newFile)) {
	                int readLen = -1;
	                byte[] buff = new byte[1024];
	                while ((readLen = is.read(buff)) != -1) {
	                    os.write(buff, 0, readLen);
	                    os.flush();
	                }
	            }
	        }
            manager.onUnzipFinish(0);
		} catch (Exception e) {
			e.printStackTrace();
            manager.onUnzipFinish(2);
		}
	}

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first, and an entry
     * like "../x" throws. The separator on the prefix keeps a sibling such as /data/out2 from
     * passing as inside /data/out.
     */
    private static void checkEntryInside(String outPath, String path, String fileName) throws IOException {
        String base = new File(outPath).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Zip entry outside of output directory: " + fileName);
        }
    }

    public static void createDirectoryIfNeeded(String path)
    {
        File file = new File(path);
        if (!file.exists())
            file.mkdirs();
    }
}
