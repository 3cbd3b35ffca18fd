/*
 * Lets the user check a server for a newer build of this app and, if they confirm, download and
 * install it. A button press runs an HTTP request for a small version text file on a single
 * background thread. That request parses a version code and name into shared fields and posts the
 * result back to the main thread. The main thread finds the installed app by its label, compares
 * version codes and shows a dialog whose positive button queues the APK with DownloadManager. A
 * broadcast receiver waits for that download, checks that the APK carries the same signatures as
 * the running app, and hands it to the system installer.
 */
package solmevia.comandaeletronica.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Global;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateApp extends BaseActivity {

    private Button btnCheckUpdates;
    private Button btnApkCancelar;
    private String ApkName;
    private String AppName;
    private String PackageName;
    private String BuildVersionPath;
    private TextView tvInstallVersion;
    /**
     * Full APK download address, built in onCreate from the same server base as the version file
     * plus ApkName.
     */
    private String urlpath;

    /**
     * Written by parseVersionResponse on the background thread and read on the main thread after
     * the post; 0 means nothing usable was parsed and counts as a failed check.
     */
    private int serverAppVersionCode = 0;
    private String serverAppVersionName = "";

    /**
     * Blocking calls on this client run only on executor; the 30-second limits bound how long the
     * check button stays disabled.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so onDestroy can unregister a receiver still waiting for its download; the receiver
     * sets it back to null after handling its own id.
     */
    private BroadcastReceiver onComplete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updateapp);

        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        ApkName = "ComandaEletronica.apk";
        AppName = "ComandaEletronica";
        // Version file whose numeric values after '=' signs are read by parseVersionResponse.
        BuildVersionPath = "http://update-server.example:8080/vr-comandaEletronica.txt";
        PackageName = "package:solmevia.comandaeletronica";

        urlpath = "http://update-server.example:8080/" + ApkName;

        tvInstallVersion = findViewById(R.id.tvInstallVersion);
        // Shows the installed version by matching the app label, or an empty string if no
        // installed app has that label.
        tvInstallVersion.setText(getInstallPackageVersionInfo(AppName));

        if (inputMgr != null) inputMgr.hideSoftInputFromWindow(tvInstallVersion.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        btnApkCancelar = findViewById(R.id.btnApkCancelar);
        btnApkCancelar.setOnClickListener(view -> {
            Global.VibraTecla();
            finish();
        });

        btnCheckUpdates = findViewById(R.id.btnCheckUpdates);
        btnCheckUpdates.setOnClickListener(view -> {
            Global.VibraTecla();
            // Stays disabled until onVersionCheckFinished runs, so a second tap cannot start an
            // overlapping check.
            btnCheckUpdates.setEnabled(false);
            checkVersionAsync(BuildVersionPath);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts a fetch still in flight; if its callback still gets posted, the isFinishing
        // guard ignores it.
        executor.shutdownNow();
        // Non-null only while a download is pending, because the receiver clears the field after
        // unregistering itself, which avoids a second unregister.
        if (onComplete != null) unregisterReceiver(onComplete);
    }

    private void checkVersionAsync(String url) {
        executor.execute(() -> {
            boolean success = fetchVersionFromServer(url);
            // Views and toasts must be touched on the main thread, so the result is posted there
            // through mainHandler.
            mainHandler.post(() -> onVersionCheckFinished(success));
        });
    }

    private boolean fetchVersionFromServer(String url) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = httpClient.newCall(request).execute()) {
            // A non-2xx status or a missing body counts as a failed check, the same as a network
            // error.
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            String body = response.body().string();
            return parseVersionResponse(body);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Collects the numeric value after each '=' (digits and dots); the first is the
    // version code, the second the version name.
    private boolean parseVersionResponse(String raw) {
        try {
            StringBuilder temp = new StringBuilder();
            String s = raw;
            // Example: "code=12; name=1.4.2;" skips the space after the first '=' and collects 12
            // up to ';'. It then continues from ";name=1.4.2;" and collects 1.4.2, leaving temp as
            // "12 1.4.2 ".
            while (s.contains("=")) {
                int i = s.indexOf("=") + 1;
                while (i < s.length() && s.charAt(i) == ' ') i++;
                while (i < s.length() && s.charAt(i) != ';' &&
                        (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    temp.append(s.charAt(i));
                    i++;
                }
                // The separator is added even when nothing was collected, and the whitespace split
                // drops those empty entries, so an '=' followed by non-numeric text adds no field
                // and later values move up.
                temp.append(' ');
                s = s.substring(i);
            }
            String[] fields = temp.toString().trim().split("\\s+");
            // Fewer than two numeric values, including an empty response, fail the check without
            // changing the fields.
            if (fields.length < 2) return false;
            // A dotted code such as 1.2 makes parseInt throw, so the catch returns false and
            // neither field changes.
            serverAppVersionCode = Integer.parseInt(fields[0]);
            serverAppVersionName = fields[1];
            return true;
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void onVersionCheckFinished(boolean success) {
        // The check may finish after the user has left the screen; touching views or showing
        // toasts is then skipped.
        if (isFinishing()) return;
        btnCheckUpdates.setEnabled(true);
        // A parsed code of 0 is treated the same as a failed fetch.
        if (!success || serverAppVersionCode == 0) {
            Global.VibraError();
            Toast.makeText(UpdateApp.this,
                    "Verifique sua conexão com a internet e tente novamente!",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // When the app is found, checkInstalledApp has already shown the update dialog before this
        // toast appears.
        if (checkInstalledApp(AppName)) {
            Global.VibraOK();
            Toast.makeText(UpdateApp.this, "App encontrada: " + AppName, Toast.LENGTH_SHORT).show();
        } else {
            Global.VibraError();
            Toast.makeText(UpdateApp.this, "App não encontrada: " + AppName, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean checkInstalledApp(String appName) {
        return getPackages(appName);
    }

    public String getInstallPackageVersionInfo(String appName) {
        // Matches the visible label, not the package name, so the first installed package with
        // that label wins.
        for (PInfo app : getInstalledApps(false)) {
            if (app.appname.equals(appName)) {
                return "Versão: " + app.versionName;
            }
        }
        return "";
    }

    private boolean getPackages(String appName) {
        for (PInfo app : getInstalledApps(false)) {
            if (!app.appname.equals(appName)) continue;
            // A newer server code offers the update; an equal or lower code still lets the user
            // force a reinstall with the same download.
            if (serverAppVersionCode > app.versionCode) {
                showUpdateDialog("Versão encontrada [" + serverAppVersionName + "].\nAtualizar?",
                        "Sim, prossiga", "Não");
            } else {
                showUpdateDialog("NÃO é necessário instalar.", "Forçar", "Cancelar");
            }
            return true;
        }
        return false;
    }

    /**
     * Both buttons share one listener; only the positive one starts the download, and the negative
     * one just closes the dialog.
     */
    private void showUpdateDialog(String message, String positiveLabel, String negativeLabel) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                startDownload(serverAppVersionName);
            }
        };
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(positiveLabel, listener)
                .setNegativeButton(negativeLabel, listener)
                .show();
    }

    /**
     * With getSysPackages false, only packages without a version name are dropped; nothing here
     * tests whether a package is a system package.
     */
    private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<PInfo> result = new ArrayList<>();
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        for (PackageInfo p : packs) {
            if (!getSysPackages && p.versionName == null) continue;
            PInfo info = new PInfo();
            info.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
            info.pname = p.packageName;
            info.versionName = p.versionName;
            info.versionCode = p.versionCode;
            result.add(info);
        }
        return result;
    }

    /**
     * Snapshot of one installed package, compared by label in getPackages and
     * getInstallPackageVersionInfo.
     */
    static class PInfo {
        String appname = "";
        String pname = "";
        String versionName = "";
        int versionCode = 0;
    }

    private void startDownload(String newVersion) {
        String fileName = ApkName;
        // Fixed public Downloads path, shared with the receiver below for the signer check and the
        // install.
        String destination = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + "/" + fileName;

        File apkFile = new File(destination);
        Uri fileUri = Uri.parse("file://" + destination);

        // Removing a leftover APK keeps apkFile from pointing at an earlier copy when the
        // completion handler checks and installs it.
        if (apkFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            apkFile.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlpath))
                .setTitle(fileName)
                .setDescription("Atualizando para a versão " + newVersion)
                .setDestinationUri(fileUri)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The receiver compares the returned id against each completion broadcast.
        long downloadId = manager.enqueue(request);

        // The completion broadcast fires for every download, so only this download's id is
        // handled. The receiver unregisters itself after that id arrives and stays registered for
        // other ids until the screen is destroyed.
        onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (completedId != downloadId) return;

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                try (Cursor cursor = manager.query(query)) {
                    // An empty cursor, for example when the download entry was removed, skips
                    // straight to unregistering.
                    if (cursor != null && cursor.moveToFirst()) {
                        int statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (cursor.getInt(statusCol) == DownloadManager.STATUS_SUCCESSFUL) {
                            // An APK is installed only when its signature set equals the running
                            // app's; otherwise the file is deleted.
                            if (hasSameSigner(apkFile)) {
                                installApk(apkFile, "application/vnd.android.package-archive");
                            } else {
                                //noinspection ResultOfMethodCallIgnored
                                apkFile.delete();
                                Toast.makeText(context,
                                        "Falha na verificação do pacote baixado.",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // For a failed download the reason column holds the DownloadManager
                            // error code shown in the toast.
                            int reasonCol = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                            int reason = cursor.getInt(reasonCol);
                            Toast.makeText(context,
                                    "Falha no download. Código de erro: " + reason,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                unregisterReceiver(this);
                // Cleared so onDestroy does not unregister this receiver a second time.
                onComplete = null;
            }
        };

        // From Android 13 a receiver registered at runtime must state whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    RECEIVER_EXPORTED);
        } else {
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Compares both signature lists as sets, so order and duplicates do not matter; an unreadable
     * archive, or either side without signatures, returns false.
     */
    private boolean hasSameSigner(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (own.signatures == null || own.signatures.length == 0) return false;
            return new HashSet<Signature>(Arrays.asList(own.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void installApk(File apkFile, String mimeType) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider", apkFile);
            install.setDataAndType(contentUri, mimeType);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            install.setDataAndType(Uri.fromFile(apkFile), mimeType);
        }
        startActivity(install);
        // Closes this screen once the installer has been launched.
        finish();
    }

    /**
     * Expects a "package:" URI string, in the same form as the PackageName field.
     */
    public void UnInstallApplication(String packageName) {
        Uri packageURI = Uri.parse(packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
    }
}
