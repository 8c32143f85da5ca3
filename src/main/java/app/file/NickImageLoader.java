/*
 * Resolves per-user images kept on disk as "<name>_<nickId>.jpg" beside a base path, falling back
 * to the placeholder resource resId from the LoadRequest. Each load method lowercases the path,
 * splits it at the last slash into fileDir and fileName, and returns null when it matches the
 * previous path. That previous path is held in lastUrl, shared by all four methods. A found file
 * is decoded with decodeFile. On a miss, older "<name>_" files may be deleted and displayImage
 * started, which downloads into filePath on a background thread and fills the view later.
 */
package app.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.util.StringUtils;

import java.io.File;

public class NickImageLoader extends BitmapLoader {
    private String lastUrl;
    private LoadRequest request;

    public NickImageLoader(LoadRequest request, boolean autoResize) {
        super(request.imageView, autoResize);
        this.request = request;

        if (this.request.resId > 0) {
        }
    }

    /**
     * Returns the first entry whose name starts with prefix. Returns null if path is empty or the
     * directory is missing or cannot be listed. listFiles has no fixed order, so with several
     * matches any one may be returned.
     */
    private File findFile(String path, String prefix) {
        if (StringUtils.isEmpty(path) == true) return null;
        final File dir = new File(path);
        if (dir.exists() == false) return null;
        File list[] = dir.listFiles();
        if (list != null) {

            for (int i = 0; i < list.length; i++) {
                String fname = list[i].getName();
                if (StringUtils.isEmpty(fname) == true) continue;
                if (fname.indexOf(prefix, 0) == 0) {
                    return list[i];
                }
            }
        }
        return null;
    }

    /**
     * Deletes every entry whose name starts with prefix, plus any with an empty name; used to drop
     * old versions before a new download.
     */
    private void deleteFiles(String path, String prefix) {
        if (StringUtils.isEmpty(path) == true) return;
        final File dir = new File(path);
        if (dir.exists() == false) return;
        File list[] = dir.listFiles();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                String fname = list[i].getName();

                if (StringUtils.isEmpty(fname) == true ||fname.indexOf(prefix, 0) == 0) {
                    list[i].delete();
                }
            }
        }
    }

    /**
     * Joins with one slash; a null dir is formatted as the text "null", so joinPath(null, "a")
     * gives "null/a".
     */
    public String joinPath(String dir, String name) {
        return String.format("%s/%s", dir, name);
    }


    /**
     * Decodes any cached version of the image whatever its nickId. An empty url or no match gives
     * the placeholder when resId is positive, else null. It never downloads and leaves filePath
     * unchanged.
     */
    public Bitmap loadByUrl(String imageUrl) {
        if (StringUtils.isEmpty(imageUrl) == true) {
            if (this.request.resId > 0) {
                return BitmapFactory.decodeResource(this.request.context.getResources(), this.request.resId);
            } else {
                return null;
            }
        }

        // Lowercasing makes lookups case-insensitive: "/Data/Img/User.PNG" becomes directory
        // "/data/img" and name "user.png".
        imageUrl = imageUrl.toLowerCase();

        String fileName = null;
        String fileDir = null;

        final int slash = imageUrl.lastIndexOf('/');

        if (slash <= 0) {
            fileName = imageUrl;
        } else {
            fileName = imageUrl.substring(slash + 1);
            fileDir = imageUrl.substring(0, slash);
        }

        // Repeating the last path returns null, so the caller keeps its current image.
        if (this.lastUrl != null) {
            if (imageUrl.compareTo(this.lastUrl) == 0) {
                return null;
            }
        }

        this.lastUrl = imageUrl;

        this.fileDir = fileDir;
        this.fileName = fileName;

        String pre = String.format("%s_", this.fileName);
        final File pathFile = findFile(this.fileDir, this.fileName + "_");
        if (pathFile != null) {
            String filePath = joinPath(this.fileDir, pathFile.getName());
            return decodeFile(filePath);
        } else {
            if (this.request.resId > 0) {
                return BitmapFactory.decodeResource(this.request.context.getResources(), this.request.resId);
            } else {

                return null;
            }
        }
    }

    /**
     * Loads the version for one nickId, e.g. "/data/img/user.png" with nickId 42 reads
     * "/data/img/user.png_42.jpg". A non-positive nickId or an empty imageUrl gives the
     * placeholder or null.
     */
    public Bitmap loadNickImage(String imageUrl, int nickId, String downloadUrl) {

        if (nickId <= 0 || StringUtils.isEmpty(imageUrl) == true) {
            if (this.request.resId > 0) {
                return BitmapFactory.decodeResource(this.request.context.getResources(), this.request.resId);
            } else {
                return null;
            }
        }
        imageUrl = imageUrl.toLowerCase();
        String fileName = null;
        String fileDir = null;
        final int slash = imageUrl.lastIndexOf('/');
        if (slash <= 0) {
            fileName = imageUrl;
        } else {
            fileName = imageUrl.substring(slash + 1);
            fileDir = imageUrl.substring(0, slash);
        }
        if (this.lastUrl != null) {
            if (imageUrl.compareTo(this.lastUrl) == 0) {
                return null;
            }
        }
        this.lastUrl = imageUrl;
        this.fileDir = fileDir;
        this.fileName = fileName;
        String fname = String.format("%s_%d.jpg", this.fileName, nickId);
        // Set before displayImage so the download is saved under this nickId's file name.
        this.filePath = joinPath(this.fileDir, fname);
        final File pathFile = new File(this.filePath);
        if (pathFile.exists()) {
            Log.d("###############", String.format("EXIST NICKIMAGE %s", fname));
            return decodeFile(this.filePath);
        } else if (this.request.allowDownload || nickId > 0) {

            if (this.request.imageView != null) {
                if (StringUtils.isEmpty(downloadUrl) == false) {
                    deleteFiles(this.fileDir, String.format("%s_", this.fileName));
                    displayImage(downloadUrl, this.request.imageView);
                }
            }
            return null;
        } else if (this.request.resId > 0) {
            return BitmapFactory.decodeResource(this.request.context.getResources(), this.request.resId);
        } else {
            Log.d("###############", String.format("MEMBER %s -> %s", fileDir, fileName));
            return null;
        }
    }

    /**
     * Uses any cached version found by prefix. On a miss it downloads to "<imageUrl>_0.jpg" and
     * returns the placeholder or null right away; unlike loadNickImage, older files are not
     * deleted.
     */
    public Bitmap loadNickImageByName(String imageUrl, String downloadUrl) {
        if (StringUtils.isEmpty(imageUrl) == true) {
            if (this.request.resId > 0) {
                return BitmapFactory.decodeResource(this.request.context.getResources(), this.request.resId);
            } else {
                return null;
            }
        }
        imageUrl = imageUrl.toLowerCase();
        String fileName = null;
        String fileDir = null;
        final int slash = imageUrl.lastIndexOf('/');
        if (slash <= 0) {
            fileName = imageUrl;
        } else {
            fileName = imageUrl.substring(slash + 1);
            fileDir = imageUrl.substring(0, slash);
        }
        if (this.lastUrl != null) {
            if (imageUrl.compareTo(this.lastUrl) == 0) {
                return null;
            }
        }
        this.lastUrl = imageUrl;
        this.fileDir = fileDir;
        this.fileName = fileName;
        final File pathFile = findFile(this.fileDir, this.fileName + "_");
        if (pathFile != null) {
            String filePath = this.joinPath(this.fileDir, pathFile.getName());
            Log.d("###############", String.format("NICKIMAGE FIND %s", filePath));
            return decodeFile(filePath);
        } else {
            // Built from the full lowercased path, e.g. "/data/img/user.png_0.jpg", so it matches
            // the "<name>_" prefix findFile searches for on the next call.
            this.filePath = imageUrl + "_0.jpg";
            if (this.request.imageView != null) {
                if (StringUtils.isEmpty(downloadUrl) == false) {
                    Log.d("###############", String.format("IMAGE_UNLOADED DOWNLOAD %s", downloadUrl));
                    displayImage(downloadUrl, this.request.imageView);
                }
            }
            if (this.request.resId > 0) {
                return BitmapFactory.decodeResource(this.request.context.getResources(), this.request.resId);
            } else {
                return null;
            }
        }
    }

    /**
     * Same lookup, deletion and download as loadNickImage, with extra logging of the nickId, the
     * target path and allowDownload.
     */
    public Bitmap loadNickImageWithOwner(String imageUrl, int nickId, String downloadUrl) {
        if (nickId <= 0 || StringUtils.isEmpty(imageUrl) == true) {
            if (this.request.resId > 0) {
                return BitmapFactory.decodeResource(this.request.context.getResources(), this.request.resId);
            } else {
                return null;
            }
        }
        imageUrl = imageUrl.toLowerCase();
        String fileName = null;
        String fileDir = null;
        final int slash = imageUrl.lastIndexOf('/');
        if (slash <= 0) {
            fileName = imageUrl;
        } else {
            fileName = imageUrl.substring(slash + 1);
            fileDir = imageUrl.substring(0, slash);
        }
        if (this.lastUrl != null) {
            if (imageUrl.compareTo(this.lastUrl) == 0) {
                return null;
            }
        }
        this.lastUrl = imageUrl;
        this.fileDir = fileDir;
        this.fileName = fileName;

        String fname = String.format("%s_%d.jpg", this.fileName, nickId);
        this.filePath = joinPath(this.fileDir, fname);
        Log.d("###############", String.format("NICKIMAGE OWNER (%d) %s -> %s -> %s", nickId, fileDir, this.filePath, this.request.allowDownload ? "true" : "false"));
        final File pathFile = new File(this.filePath);
        if (pathFile.exists()) {
            Log.d("###############", String.format("EXIST NICKIMAGE %s", fname));
            return decodeFile(this.filePath);
        } else if (this.request.allowDownload || nickId > 0) {
            if (this.request.imageView != null) {
                if (StringUtils.isEmpty(downloadUrl) == false) {
                    Log.d("###############", String.format("NICKIMAGE DELETE %s", fileDir + ":" + this.fileName));
                    deleteFiles(this.fileDir, String.format("%s_", this.fileName));
                    Log.d("###############", String.format("NICKIMAGE DOWNLOAD %s", downloadUrl));
                    displayImage(downloadUrl, this.request.imageView);
                }
            }
            return null;
        } else if (this.request.resId > 0) {
            return BitmapFactory.decodeResource(this.request.context.getResources(), this.request.resId);
        } else {
            Log.d("###############", String.format("MEMBER %s -> %s", fileDir, fileName));
            return null;
        }
    }
}
