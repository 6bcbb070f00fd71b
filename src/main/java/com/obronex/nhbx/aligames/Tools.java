package com.obronex.nhbx.aligames;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The version server's address, the game folder that updates fill and its recorded version.
 */
public class Tools {
    private static Tools selfInstance;

    public static Tools getInstance () {
        if (selfInstance == null) selfInstance = new Tools();
        return selfInstance;
    }

    // The version server; a run points it at another one through the "version.address" property.
    public String VERSION_ADDRESS () {
        return System.getProperty("version.address", "https://version.example");
    }

    public File getGameDir () {
        return new File(NHBXApplication.getContext().getFilesDir(), "game");
    }

    private File getVersionFile () {
        return new File(getGameDir(), "version.txt");
    }

    // Makes the game folder and its version file; a new install is at version 0.
    public void verifyVersionIsExits () {
        getGameDir().mkdirs();
        if (!getVersionFile().exists()) {
            setCurVersion("0");
        }
    }

    // The recorded version, or "error" when it can't be read.
    public String gerCurVersion () {
        try {
            return new String(Files.readAllBytes(getVersionFile().toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return "error";
        }
    }

    public void setCurVersion (String version) {
        try (FileOutputStream out = new FileOutputStream(getVersionFile())) {
            out.write(version.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Fits the splash to the screen.
    public void changeBgShow (ImageView imageView, Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = metrics.widthPixels;
        layoutParams.height = metrics.heightPixels;
        imageView.setLayoutParams(layoutParams);
    }
}
