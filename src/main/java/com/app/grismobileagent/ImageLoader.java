/*
 * Keeps a local folder of .jpg images in step with a list served by the server, and separately
 * sends queued local images back to it. start() reads the list on a background thread; each line
 * becomes an ImageComparator pushed onto a stack, and next() pops and runs one at a time, guarded
 * by isRunned, while the Download callback or a skipped check calls next(true) to move on. The
 * counters imageCount, imageLeft and imageError and the stack are changed under this object's lock
 * and reset by complete(). startUpload() walks the image_for_upload table, posting each resized
 * file and deleting its row when the server answers "1".
 */
package com.app.grismobileagent;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Stack;

/**
 * Загрузчик фото-изображений
 */

public class ImageLoader {
    /**
     * Tag for the download side; the upload code logs under LOG_TAG.
     */
    private final String LOGTAG = "GMA-ImageLoader";
    private static final String LOG_TAG = "gma-ImageUpload";

    private Context context;
    private Handler mHandler;
    /**
     * imageCount counts images queued in this run, imageLeft those queued but not yet finished,
     * and imageError downloads reported as failed; complete() zeroes all three.
     */
    private int imageCount = 0;
    private int imageLeft = 0;
    private int imageError = 0;

    public ImageLoader (Context context) {
        this.context = context;

        // Handler() binds to the looper of the thread running this constructor, so that thread
        // needs a looper, such as the UI thread; complete() runs on worker threads and posts here
        // so the toast is shown on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // запускаем отображение
                ShowMessage("Загрузка изображений завершена");
            }
        };

    }

    /**
     * True while the list is still being read or a check or download step is active; the two flags
     * cover the two phases.
     */
    public boolean isWork() {
        return isRunned || isRunnedMain;
    }

    public void ShowMessage(String message) {
        Toast toast = Toast.makeText(context,
                message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 20);
        toast.show();
    }

    /**
     * The remaining count is the stack size, so an image whose check or download is already under
     * way no longer counts as remaining.
     */
    public String getTextInfo() {
        return "Всего изображений: " + imageCount +
                "; Осталось загрузить: " + stackImageComparator.size() +
                "; Ошибок: " + imageError
                ;
    }

    /**
     * Resets counters and the busy flag for the next run; the toast fires only when at least one
     * image was queued. A stop request stays set until the next start().
     */
    private void complete() {
        if (imageCount > 0) { // если были изображения, то выводим сообщение
            mHandler.sendEmptyMessage(1);
        }
        imageLeft = 0;
        imageCount = 0;
        imageError = 0;
        // Clearing isRunned lets the next loadImage start a fresh chain through next().
        isRunned = false;
        Log.d(LOGTAG, "finish");
    }

    public void stop() {
        // Only sets the flag: the list reader stops before its next line, and next() ends the run
        // instead of popping, while a download already started still runs to its callback.
        stopFlag = true;
    }

    /**
     * Ignored while a list is being read or a download chain is active. The stack is cleared so
     * entries left by an earlier stopped run are dropped before the new list is read.
     */
    public void start() {
        if (isRunned) return;
        if (isRunnedMain) return;
        isRunnedMain = true;
        stopFlag = false;

        stackImageComparator.clear();

        getImageList();
    }

    /**
     * Deletes every .jpg, with the extension in any case, in the current database's image folder,
     * creating the folder if it is missing; dbId 3 gives PathImages + "/__db-3__/", while dbId 1
     * uses PathImages itself. A failure on one file is logged and the loop goes on.
     */
    public void clearImages() {
        String dir = Main.PathImages;
        if (!dir.endsWith("/")) dir += "/";
        if (Main.dbId > 1) dir += "__db-" + Main.dbId + "__" + "/";
        File directory = new File(dir);
        if (!directory.exists())
            directory.mkdirs();
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String fileName = name.toLowerCase();
                if (fileName.endsWith(".jpg")) {
                    return true;
                }
                return false;
            }
        };
        Log.d(LOGTAG, "clearImages");
        for (String fileName : directory.list(filter)) {
            try {
                File file = new File(dir + fileName);
                file.delete();
                Log.d(LOGTAG, "DELETE " + file.getAbsolutePath());
            } catch (Exception e) {
                Log.d(LOGTAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Set by start() and cleared by the list thread when reading ends, whether or not the request
     * succeeded.
     */
    private boolean isRunnedMain = false;
    private void getImageList() {
        // Runs on its own thread because of the network read; every image check is started from
        // here through loadImage.
        Runnable runnable = () -> {
            String dir = Main.PathImages;
            if (!Main.PathImages.endsWith("/"))
                dir = dir + "/";
            InputStream is = null;
            BufferedReader reader = null;
            InputStreamReader isr = null;
            URL url;
            try {
                // The device serial and database id select the list; each response line is one
                // image URL.
                url = new URL(
                    Main.getDefaultResourceUrl()
                        + "/ex/getimagelist.php?code=" + Main.getSerialNo(getContext())
                        + "&db=" + Main.dbId
                );
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                is = urlConnection.getInputStream();
                isr = new InputStreamReader(is);
                reader = new BufferedReader(isr);
                String line;
                String code;
                // A stop request also ends the reading of the list.
                while (!stopFlag && (line = reader.readLine()) != null) {
                    code = line.trim();
                    if (code.length() > 0) {
                        String subdir = "";
                        try {
                            String tag = ";p=";
                            int pos = code.lastIndexOf(tag);
                            if (pos > 0) {
                                subdir = code.substring(pos + tag.length());
                                code = code.replace(tag + subdir, "");
                                subdir += "/";
                                String subpath = dir + subdir;
                                // A subfolder resolving outside the image folder, such as "../x",
                                // skips the line; so does any exception in this block.
                                if (!isInsideDir(dir, subpath)) {
                                    continue;
                                }
                                File file = new File(subpath);
                                if (! file.exists()) {
                                    file.mkdirs();
                                }
                            }
                        } catch (Exception e) {
                            continue;
                        }
                        loadImage(code, dir, subdir);
                    }
                    Log.d(LOGTAG, "response line = " + line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (Exception ignored) {
                    }
                if (isr != null)
                    try {
                        isr.close();
                    } catch (Exception ignored) {
                    }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Cleared only after the whole list has been queued, so isWork() stays true between
            // downloads until then.
            isRunnedMain = false;
        };
        new Thread(runnable).start();
    }

    /**
     * Synchronized with next() and the download callback so the counters and stack change under
     * one lock. The file name is the URL's last path segment, URL-decoded: ".../big%20cat.jpg" is
     * saved as "big cat.jpg" in the subfolder. next(false) starts work only if nothing is running;
     * otherwise the entry waits on the stack.
     */
    public synchronized void loadImage(String url, String pathImages, String subdir) {
        Log.d(LOGTAG, "loadImage");
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        try {
            fileName = URLDecoder.decode(fileName, "utf-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String fileName_to = pathImages + (pathImages.endsWith("/") ? "" : "/") + subdir + fileName;
        // A decoded name such as "..%2Fx.jpg" could point outside the folder; such entries are
        // neither queued nor counted.
        if (!isInsideDir(pathImages, fileName_to)) {
            Log.d(LOGTAG, "skip " + url);
            return;
        }
        imageCount++;
        imageLeft++;
        stackImageComparator.push(new ImageComparator(url, fileName_to));
        next(false);
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The separator is
     * appended to the base so "/img2/a.jpg" does not pass for base "/img". Any I/O error counts as
     * outside.
     */
    private static boolean isInsideDir(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.equals(basePath) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One pending image: run(), on its own thread, decides with a HEAD request whether the file
     * must be fetched, then either hands off to Download or reports itself done.
     */
    private class ImageComparator implements Runnable {
        private String saveTo;
        private URL url;

        /**
         * With a malformed URL both fields stay null; run() then fails inside its try, permission
         * stays false and the image is counted as done without a download.
         */
        public ImageComparator(String src, String fileTo) {
            try {
                this.url = new URL(src);
            } catch (MalformedURLException mex) {
                this.url = null;
                mex.printStackTrace();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.saveTo = fileTo;
        }

        public void start() {
            new Thread(this).start();
        }

        private void load(boolean permission) {
            if (permission) { // если нужно загрузить
                // isRunned stays true; the chain continues only when Download reports back through
                // onChangeListener.
                new Download(url, saveTo, onChangeListener);
            } else { // если не нужно загружать
                // Locks the outer ImageLoader, the same lock loadImage, next and the download
                // callback use.
                synchronized (ImageLoader.this) {
                    imageLeft--;
                    isRunned = false;
                    next(true);
                }
            }
        }

        @Override
        public void run() {
            boolean permission = false;
            try {
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("HEAD");
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");

                c.connect();

                // Only 2xx counts: 200 / 100 = 2, while 404 / 100 = 4.
                boolean available = (c.getResponseCode() / 100) == 2;

                int fileLength_net = c.getContentLength();
                // A missing (-1) or zero length also marks the image unavailable, which rules out
                // the size comparison below.
                if (fileLength_net < 1) {
                    available = false;
                }

                c.getLastModified();

                File fileSave = new File(saveTo);
                String fileSavePath = fileSave.getParent();

                if (!fileSavePath.equals(saveTo)) {
                    File dirSave = new File(fileSavePath);
                    // Creates the target's folder if needed before any file check.
                    if (!dirSave.exists() || !dirSave.isDirectory()) dirSave.mkdirs();
                }

                // A folder at the target path blocks the download.
                if (fileSave.isDirectory()) available = false;

                // A file of a different size is re-downloaded only if the server has the image and
                // the file could be deleted; a file of the same size is kept.
                if (fileSave.exists()) {
                    long fileLength_local = fileSave.length();
                    if (available && fileLength_net != fileLength_local) {
                        if (fileSave.delete())
                            permission = available;
                    }
                } else {
                    permission = available;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            load(permission);
        }

    }

    /**
     * Pending checks, popped last-in first-out, so entries queued while one runs are taken newest
     * first.
     */
    private Stack<ImageComparator> stackImageComparator = new Stack<>();

    /**
     * Called by Download; states 2, 3 and 4 each finish one image and move the chain on, and
     * imageLeft reaching 0 then ends the run.
     */
    private Download.OnChangeListener onChangeListener = new Download.OnChangeListener() {
        @Override
        public void onChange(int state, String path) {
            synchronized (ImageLoader.this) {
                if (state == 2) { // загрузка завершена
                    imageLeft--;
                    Log.d(LOGTAG, "onChange complete");
                    next(true);
                }
                if (state == 4) { // ошибка загрузки
                    imageLeft--;
                    imageError++;
                    Log.d(LOGTAG, "onChange error");
                    next(true);
                }
                if (state == 3) { // загрузка отменена
                    imageLeft--;
                    Log.d(LOGTAG, "onChange canceled");
                    next(true);
                }
                // If next(true) already found the stack empty, complete() has zeroed imageLeft and
                // runs again here; with imageCount already 0 no second toast is sent.
                if (imageLeft == 0) {
                    Log.d(LOGTAG, "onChange finish");
                    complete();
                }
            }
        }
    };

    private boolean isRunned = false;
    /**
     * volatile because stop() sets it from the caller's thread while the list thread reads it
     * without a lock.
     */
    private volatile boolean stopFlag = false;

    /**
     * Told after every next() call whether loading is still going on.
     */
    private OnNextListener onNextListener = null;
    public interface OnNextListener {
        public void onNext(boolean work); // при обработке следующего изображения или завершении обработки
    }
    public void setOnNextListener(OnNextListener onNextListener) {
        this.onNextListener = onNextListener;
    }
    public void removeOnNextListener() {
        this.onNextListener = null;
    }

    /**
     * With replaceState false, a newly queued entry, it returns if a step is already running;
     * completion paths pass true to take over. It either ends the run through complete() when the
     * stack is empty or a stop was asked, or marks isRunned and starts the top entry's thread.
     */
    private synchronized void next(boolean replaceState) {
        if (isRunned && !replaceState) return;
        Log.d(LOGTAG, "next");
        if (stackImageComparator.empty() || stopFlag) {
            if (stopFlag) {
                Log.d(LOGTAG, "next stop");
            }
            else
                Log.d(LOGTAG, "next finish");
            complete();
        }
        else {
            isRunned = true;
            stackImageComparator.pop().start();
            Log.d(LOGTAG, "next start");
        }
        if (this.onNextListener != null) {
            this.onNextListener.onNext((isRunned || isRunnedMain));
        }
    }

    private Context getContext() {
        return this.context;
    }

    private boolean isRunnedUpload = false;

    /**
     * Runs only when the "custom-upload_image" constant is "1" and no upload thread is active;
     * that thread clears the flag when it ends.
     */
    public void startUpload () {
        if (this.isRunnedUpload)
            return;

        String const_upload_image = Main.GetConst("custom-upload_image", "");

        if (const_upload_image == null)
            return;

        if (!const_upload_image.equals("1"))
            return;

        this.isRunnedUpload = true;

        uploadImages();
    }

    private void uploadImages() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Cursor cursor = getImagesForUpload();

                // The table is queried again after each pass; rows are deleted only after a
                // successful upload. A pass in which nothing went up ends the run, and the rows
                // left wait for the next startUpload.
                while (cursor != null) {
                    boolean uploaded = false;
                    // обрабатываем записи для загрузки
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndex("id"));
                        int database_id = cursor.getInt(cursor.getColumnIndex("database_id"));
                        String tcod = cursor.getString(cursor.getColumnIndex("tcod"));

                        if (uploadImage(id, database_id, tcod)) uploaded = true;
                    }
                    cursor.close();

                    cursor = uploaded ? getImagesForUpload() : null;
                }

                isRunnedUpload = false;
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Returns null for an empty table as well as a failed query, so the caller's loop needs only a
     * null check; a returned cursor is open and the caller must close it.
     */
    private Cursor getImagesForUpload () {
        Cursor cursor = Main.db.rawQuery("SELECT * FROM image_for_upload", new String[] {});
        if (cursor == null) return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Uses the same "__db-N__/" folder rule as clearImages; true when the row went up and was
     * removed.
     */
    private boolean uploadImage(long id, int database_id, String tcod) {
        String path = "";
        if (database_id > 1) path = "__db-" + database_id + "__" + "/";
        // For tcod "A17" and database_id 2 this reads PathImages + "/__db-2__/A17.jpg" and sends
        // name "A17.jpg" with path "__db-2__/".
        if (uploadImage(tcod + ".jpg", path, Main.PathImages + "/" + path + tcod + ".jpg")) {
            Main.db.execSQL("DELETE FROM image_for_upload WHERE id = ?", new String[] {id+""});
            return true;
        }
        return false;
    }

    /**
     * Success means the server's reply is "1" after trimming; any exception returns false, so the
     * row stays for a later run.
     */
    private boolean uploadImage(String fileName, String path, String file_full_name) {
        boolean result = false;
        try
        {
            Bitmap bm = null;
            Log.d(LOG_TAG, "Get bitmap");
            bm = BitmapFactory.decodeFile(file_full_name);
            bm = resize(bm,true);
            // A file that cannot be decoded, missing or not an image, returns true, so its row is
            // deleted like an uploaded one.
            if (bm == null)
                return true;

            String url = Main.getDefaultResourceUrl() + "/";

            String strURL = "ex/putimage.php?code=" + Main.getSerialNo(getContext()) + "&name=" + fileName + "&path=" + path;

            Log.d(LOG_TAG, "Create connection");
            HttpURLConnection con= (HttpURLConnection) ( new URL(url + strURL).openConnection());

            // Five minutes each for connecting and for reading.
            con.setReadTimeout(5 * 60 * 1000);
            con.setConnectTimeout(5 * 60 * 1000);

            con.setUseCaches(false);
            con.setDoOutput(true);

            Log.d(LOG_TAG, "Set post" );
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setRequestProperty("Content-Type", "image/jpeg");

            Log.d(LOG_TAG, "Create request");
            OutputStream os = con.getOutputStream();

            // The scaled bitmap is written straight into the request body as JPEG at quality 100.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, os);

            Log.d(LOG_TAG, "Write pixels" );

            Log.d(LOG_TAG, "Flush" );
            os.flush();
            os.close();

            Log.d(LOG_TAG, "Response" );

            InputStream is = new BufferedInputStream(con.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder responseStrBuilder = new StringBuilder();
            String inputStr;
            while ((inputStr = br.readLine()) != null)
                responseStrBuilder.append(inputStr).append("\n");
            br.close();
            String response = responseStrBuilder.toString();
            is.close();

            con.disconnect();

            Log.d(LOG_TAG, "response = " + response);

            return response.trim().equals("1");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Scales so the longer side becomes 1024 px, keeping the aspect ratio, and enlarges smaller
     * images too: 4000x3000 gives ratio 1024 / 4000 = 0.256 and 1024x768, while 800x600 gives
     * ratio 1.28 and also 1024x768. Returns null for a null source or a failed scale.
     */
    public static Bitmap resize(Bitmap source, boolean filter){
        Bitmap result = null;

        if (source == null) return result;

        try
        {
            int maxSize = 1024;

            float ratio = (float)maxSize / (float)Math.max(source.getWidth(), source.getHeight());
            result = Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * ratio), Math.round(source.getHeight() * ratio), filter);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }


}
