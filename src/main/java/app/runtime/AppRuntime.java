/*
 * Coordinates app-wide commands across the app's processes through one ordered broadcast whose
 * action is the package name plus ".runtime.cmd". Each process that calls registerCommandReceiver
 * gets a CommandReceiver. A send method stamps the command code, the sending process name and a
 * sender PendingIntent, then broadcasts in order, with a CommandResultReceiver in the sending
 * process as the final receiver. Each CommandReceiver runs its handler on a computation thread
 * through goAsync, and the result receiver chains the follow-up step once every process is done.
 * Navigation helpers open the home, entrance or login screen as a fresh task.
 */
package app.runtime;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.solvilix.lib.runtime.annotations.AnyProcess;
import com.solvilix.lib.runtime.annotations.HiddenApi;

import java.util.List;

import account.AccountEventRegistry;
import account.AccountListener;

import app.scheduler.MainSchedulers;

import cleanup.WsCleaner;

import killer.ProcessKiller;

import logging.Logger;

import navigation.IntentFactory;

import restart.RestartHandler;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import com.solvilix.kit.BayUtilMisc;

public class AppRuntime {
    private final static String TAG = "AppRuntime";
    /**
     * Command codes carried in the "cmd" extra. No command uses 0, which is what getIntExtra
     * returns when the extra is absent, so such intents fall into the unknown branch of
     * CommandReceiver.
     */
    public final static int CMD_RESTART = 1;
    public final static int CMD_LOGOUT = 3;
    public final static int CMD_LOGIN = 2;
    public final static int CMD_UPDATE_COOKIES = 4;

    public final static int CMD_CLEAN_WS = 5;
    public final static int CMD_KILL_OTHER_PROCESSES = 6;
    public final static int CMD_SELF_CHECK = 7;

    // runtime variant
    private static String variant = "stable64";

    /**
     * The value lives in a static field, so it is per process: each process starts from "stable64"
     * until it calls this itself.
     */
    public static void setVariant(String variant) {
        AppRuntime.variant = variant;
    }

    public static String getVariant() {
        return AppRuntime.variant;
    }

    /**
     * Finishing or destroyed activities are skipped. For any other context the home intent starts
     * a new task and CLEAR_TASK drops the activities already in it; NEW_TASK is also what lets a
     * non-Activity context start an activity.
     */
    public static void goToHome(Context context) {
        if (isActivityDestroyed(context)) {
            logInfo("activity is destroyed, ignore go to home");
            return;
        }
        Intent intent = IntentFactory.createHomeIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Same guard and flags as goToHome, but with the entrance intent.
     */
    public static void goToEntrance(Context context) {
        if (isActivityDestroyed(context)) {
            logInfo("activity is destroyed, ignore go to entrance");
            return;
        }
        Intent intent = IntentFactory.createEntranceIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Unlike goToHome, this calls AccountEventRegistry.reset() after the guard and before starting
     * the reset-home intent, so a destroyed activity skips the reset as well.
     */
    public static void goToHomeWithReset(Context context) {
        if (isActivityDestroyed(context)) {
            logInfo("activity is destroyed, ignore go to home");
            return;
        }
        Intent intent = IntentFactory.createResetHomeIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        AccountEventRegistry.reset();
        context.startActivity(intent);
    }

    /**
     * Passes the listener straight to AccountEventRegistry, the same registry the login, logout
     * and cookie handlers below dispatch through.
     */
    public static void registerListener(AccountListener listener) {
        AccountEventRegistry.register(listener);
    }

    /**
     * Broadcasts CMD_UPDATE_COOKIES. The application context is taken first so the broadcast,
     * sender token and result receiver are not tied to an activity. CommandResultReceiver has no
     * branch for this code, so nothing follows once all processes finish.
     */
    @HiddenApi
    public static void sendUpdateCookiesCommand(Context context) {
        context = context.getApplicationContext();
        Intent intent = new Intent(getCommandAction(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", CMD_UPDATE_COOKIES);
        attachSender(context, intent);
        intent.putExtra("proc_name", BayUtilMisc.getProcessName(context));
        // The arguments are: no permission, the result receiver as the final receiver, and a null
        // scheduler, so its onReceive runs on this process's main thread. The initial result code
        // is 0, with no initial data or extras.
        context.sendOrderedBroadcast(intent, null, new CommandResultReceiver(), null, 0, null, null);
    }


    /**
     * Each receiving process runs the restart handler for this code. Once all have finished, this
     * process ends its other processes and then calls ProcessKiller.cleanUp.
     */
    public static void sendKillOtherProcessesCommand(Context context) {
        context = context.getApplicationContext();
        String processName = BayUtilMisc.getProcessName(context);
        Intent intent = new Intent(getCommandAction(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", CMD_KILL_OTHER_PROCESSES);
        attachSender(context, intent);
        intent.putExtra("proc_name", processName);
        context.sendOrderedBroadcast(intent, null, new CommandResultReceiver(), null, 0, null, null);
    }


    /**
     * Sends CMD_LOGIN. Receivers dispatch the login event in their own process, and the result
     * step does nothing further for this code.
     */
    @HiddenApi
    public static void sendLoginCommand(Context context) {
        context = context.getApplicationContext();
        Intent intent = new Intent(getCommandAction(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", CMD_LOGIN);
        attachSender(context, intent);
        intent.putExtra("proc_name", BayUtilMisc.getProcessName(context));
        context.sendOrderedBroadcast(intent, null, new CommandResultReceiver(), null, 0, null, null);
    }

    /**
     * Sends CMD_LOGOUT. After every receiver has dispatched logout, CommandResultReceiver in this
     * process calls requestRestart, which sends CMD_RESTART as a second broadcast.
     */
    public static void sendLogoutCommand(Context context) {
        context = context.getApplicationContext();
        Intent intent = new Intent(getCommandAction(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", CMD_LOGOUT);
        attachSender(context, intent);
        intent.putExtra("proc_name", BayUtilMisc.getProcessName(context));
        context.sendOrderedBroadcast(intent, null, new CommandResultReceiver(), null, 0, null, null);
    }

    /**
     * Sends CMD_RESTART. Each receiving process runs RestartHandler, and then the result step in
     * this process opens the login screen.
     */
    public static void sendRestartCommand(Context context) {
        context = context.getApplicationContext();
        String procName = BayUtilMisc.getProcessName(context);
        // 在 restart 进程中不发送重启指令，只打印错误日志
        if (TextUtils.equals(procName, context.getPackageName() + ":restart")) {
            logInfo("check process name failed");
            return;
        }
        Intent intent = new Intent(getCommandAction(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", CMD_RESTART);
        attachSender(context, intent);
        intent.putExtra("proc_name", procName);
        context.sendOrderedBroadcast(intent, null, new CommandResultReceiver(), null, 0, null, null);
    }

    /**
     * A process that never calls this receives no commands. Priority 1 only orders it against
     * other receivers of the same action. On API 33 and later it is registered as not exported, so
     * broadcasts from other apps do not reach it; older versions rely on the sender check in
     * CommandReceiver.
     */
    @AnyProcess
    public static void registerCommandReceiver(Context context) {
        context = context.getApplicationContext();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getCommandAction(context));
        intentFilter.setPriority(1);
        CommandReceiver receiver = new CommandReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * For package "pkg" the action is "pkg.runtime.cmd". The senders, the filter and the sender
     * token all derive from it, so they stay in step.
     */
    private static String getCommandAction(Context context) {
        return context.getPackageName() + ".runtime.cmd";
    }

    private static boolean isActivityDestroyed(Context context) {
        // context not activity, treated as not destroyed
        if (!(context instanceof Activity)) {
            return false;
        }

        Activity activity = (Activity) context;
        return activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Adds a PendingIntent whose creator package is filled in by the system, which lets the
     * receiver tell which app built the command. The token is never fired here. Request code 0
     * with the same action yields the same PendingIntent on each call, and FLAG_IMMUTABLE is set
     * from API 23.
     */
    private static void attachSender(Context context, Intent intent) {
        Intent token = new Intent(getCommandAction(context) + ".sender").setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        intent.putExtra("sender", PendingIntent.getBroadcast(context, 0, token, flags));
    }

    /**
     * Accepts the intent only when the "sender" extra is a PendingIntent created by this package.
     * A missing extra yields null and fails the instanceof test.
     */
    private static boolean isSentByThisApp(Context context, Intent intent) {
        Object sender = intent.getParcelableExtra("sender");
        return sender instanceof PendingIntent
                && TextUtils.equals(((PendingIntent) sender).getCreatorPackage(), context.getPackageName());
    }

    private static void logInfo(String message) {
        Logger.info(TAG, message);
    }

    /**
     * Returns a label for log lines. Codes 6 and 7 have no branch here, so they print as "unknown
     * cmd".
     */
    private static String commandDescription(int cmd) {
        if (cmd == CMD_RESTART) {
            return "restart";
        } else if (cmd == CMD_LOGOUT) {
            return "logout";
        } else if (cmd == CMD_LOGIN) {
            return "login";
        } else if (cmd == CMD_UPDATE_COOKIES) {
            return "update cookies";
        } else if (cmd == CMD_CLEAN_WS) {
            return "clean ws";
        } else {
            return "unknown cmd";
        }
    }


    /**
     * Runs once per ordered broadcast in every process that registered it. Each branch either
     * finishes synchronously or hands off through goAsync, which lets the broadcast move on to the
     * next receiver.
     */
    private static class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            String procName = BayUtilMisc.getProcessName(context);
            int cmd = intent.getIntExtra("cmd", 0);
            String procNameFrom = intent.getStringExtra("proc_name");
            Logger.debug(TAG, ">>>>> handle cmd: " + cmd + ", " + commandDescription(cmd) + ", process: " +
                    procName + ", from process: " + procNameFrom);
            // From API 33 the receiver is not exported, so this check is skipped. Below that, an
            // intent without this app's PendingIntent is dropped without aborting, and delivery
            // continues to the next receiver.
            if (Build.VERSION.SDK_INT < 33 && !isSentByThisApp(context, intent)) {
                logInfo("ignore cmd from unknown sender");
                return;
            }
            if (cmd == CMD_RESTART) {
                handleRestartCommand(context, this, procNameFrom);
            } else if (cmd == CMD_LOGOUT) {
                handleLogoutCommand(context, this, procNameFrom);
            } else if (cmd == CMD_LOGIN) {
                handleLoginCommand(context, this, procNameFrom);
            } else if (cmd == CMD_UPDATE_COOKIES) {
                handleUpdateCookiesCommand(context, this, procNameFrom);
            } else if (cmd == CMD_CLEAN_WS) {
                handleCleanWsCommand(context, this, procNameFrom);
            } else if (cmd == CMD_KILL_OTHER_PROCESSES) {
                // The kill command also runs the restart handler in each receiving process. Ending
                // the other processes happens later, in CommandResultReceiver.
                handleRestartCommand(context, this, procNameFrom);
            } else if (cmd == CMD_SELF_CHECK) {
                handleSelfCheckCommand(context, this, procNameFrom);
            } else {
                logInfo("unknown cmd: " + cmd);
                // Unknown or missing codes stop delivery to the remaining receivers. The final
                // result receiver still runs, but it has no branch for such a code and does
                // nothing.
                abortBroadcast();
            }
        }
    }

    /**
     * Final receiver of each ordered broadcast, run in the sending process after every
     * CommandReceiver has finished or the broadcast was aborted. It gets the original intent, so
     * "cmd" and "proc_name" are the sender's values. The result code set by the handlers is not
     * read.
     */
    private static class CommandResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            String procName = BayUtilMisc.getProcessName(context);
            int cmd = intent.getIntExtra("cmd", 0);
            String procNameFrom = intent.getStringExtra("proc_name");
            Logger.debug(TAG, "***** handled cmd: " + cmd + ", " + commandDescription(cmd) + ", process: " +
                    procName + ", from process: " + procNameFrom);

            // Logout turns into a restart broadcast, whose own completion opens login, so a logout
            // ends on the login screen after two rounds.
            if (cmd == CMD_RESTART) {
                startLoginActivity(context);
            } else if (cmd == CMD_LOGOUT) {
                requestRestart(context);
            } else if (cmd == CMD_KILL_OTHER_PROCESSES) {
                killOtherProcessesWithCleanup(context);
            } else if (cmd == CMD_SELF_CHECK) {
                killOtherProcesses(context);
            }
        }
    }

    static String describeCommand(int cmd) {
        return commandDescription(cmd);
    }

    /**
     * Ends the other processes without calling ProcessKiller.cleanUp afterwards.
     */
    static void killOtherProcesses(Context context) {
        killOtherProcessesQuietly(context);
    }

    /**
     * Opens login as the root of a new, cleared task. There is no destroyed-activity guard here,
     * unlike the public navigation helpers.
     */
    private static void startLoginActivity(Context context) {
        Intent intent = IntentFactory.createLoginIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Dispatches logout on a computation thread with the sender's process name. It then finishes
     * the pending result with code 0 on success, or logs the error and uses code 1. finish() runs
     * once on each path; without it the ordered broadcast is held and later receivers wait.
     */
    private static void handleLogoutCommand(Context context, BroadcastReceiver receiver, String procNameFrom) {
        // 异步处理，完成后通过 PendingResult 回传结果码
        final BroadcastReceiver.PendingResult result = receiver.goAsync();
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                subscriber.onStart();
                try {
                    // Any throwable from the listeners becomes onError, so the pending result is
                    // still finished.
                    AccountEventRegistry.dispatchLogout(context.getApplicationContext(), procNameFrom);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.computation())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        result.setResultCode(0);
                        result.finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(TAG, e);
                        result.setResultCode(1);
                        result.finish();
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
    }

    /**
     * Same pattern as the logout handler, dispatching login instead.
     */
    private static void handleLoginCommand(Context context, final BroadcastReceiver receiver, String procNameFrom) {
        // The work ends after onReceive has returned, so its result goes back through goAsync().
        final BroadcastReceiver.PendingResult result = receiver.goAsync();
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                subscriber.onStart();
                try {
                    AccountEventRegistry.dispatchLogin(context.getApplicationContext(), procNameFrom);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.computation())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        result.setResultCode(0);
                        result.finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(TAG, e);
                        result.setResultCode(1);
                        result.finish();
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
    }

    /**
     * Same pattern, dispatching the cookie update.
     */
    private static void handleUpdateCookiesCommand(Context context, final BroadcastReceiver receiver, String procNameFrom) {
        // The work ends after onReceive has returned, so its result goes back through goAsync().
        final BroadcastReceiver.PendingResult result = receiver.goAsync();
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                subscriber.onStart();
                try {
                    AccountEventRegistry.dispatchUpdateCookies(context.getApplicationContext(), procNameFrom);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.computation())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        result.setResultCode(0);
                        result.finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(TAG, e);
                        result.setResultCode(1);
                        result.finish();
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
    }

    /**
     * Same pattern, but the work is WsCleaner.clean with the sender's process name.
     */
    private static void handleCleanWsCommand(final Context context, final BroadcastReceiver receiver, final String procNameFrom) {
        // The work ends after onReceive has returned, so its result goes back through goAsync().
        final BroadcastReceiver.PendingResult result = receiver.goAsync();
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                subscriber.onStart();
                try {
                    WsCleaner.clean(context.getApplicationContext(), procNameFrom);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.computation())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        result.setResultCode(0);
                        result.finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(TAG, e);
                        result.setResultCode(1);
                        result.finish();
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
    }

    /**
     * Handles code 7. In the process that sent the check, the result is set synchronously to 0 and
     * nothing else happens; every other process runs the restart handler. setResult works here
     * because this runs inside onReceive without goAsync.
     */
    private static void handleSelfCheckCommand(Context context, CommandReceiver receiver, String procNameFrom) {
        // 如果不是在当前进程收到，则开始重启流程
        String procName = BayUtilMisc.getProcessName(context);
        // E.g. sent from "pkg:push": the receiver in "pkg:push" sets 0, while the one in "pkg"
        // restarts.
        if (TextUtils.equals(procNameFrom, procName)) {
            receiver.setResult(0, null, null);
        } else {
            handleRestartCommand(context, receiver, procNameFrom);
        }
    }

    /**
     * Runs RestartHandler with the sender's process name on a computation thread. Unlike the other
     * handlers, a failure is not logged; it is only reported as result code 1.
     */
    private static void handleRestartCommand(Context context, BroadcastReceiver receiver, String procNameFrom) {
        // The work ends after onReceive has returned, so its result goes back through goAsync().
        final BroadcastReceiver.PendingResult result = receiver.goAsync();
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                subscriber.onStart();
                try {
                    RestartHandler.handle(context.getApplicationContext(), procNameFrom);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.computation())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        result.setResultCode(0);
                        result.finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        result.setResultCode(1);
                        result.finish();
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
    }

    /**
     * Called when a logout broadcast completes, so the restart broadcast starts from the process
     * that sent the logout.
     */
    private static void requestRestart(Context context) {
        sendRestartCommand(context);
    }

    private static void killOtherProcessesWithCleanup(Context context) {
        killOtherProcessesInternal(context, true);
    }

    private static void killOtherProcessesQuietly(Context context) {
        killOtherProcessesInternal(context, false);
    }

    /**
     * Kills each running process whose pid differs from this one and whose name starts with the
     * package; for "pkg" it ends "pkg:push" but not the caller. Any error is swallowed and
     * onCompleted still fires. When asked for, cleanUp therefore runs even after a partial kill,
     * on the scheduler from MainSchedulers.get().
     */
    private static void killOtherProcessesInternal(Context context, boolean triggerCleanup) {
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                try {
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
                    int current = android.os.Process.myPid();
                    String packageName = context.getPackageName();
                    // A null list from getRunningAppProcesses is treated as empty.
                    for (int i = 0; appProcessList != null && i < appProcessList.size(); i++) {
                        ActivityManager.RunningAppProcessInfo appProcess = appProcessList.get(i);
                        if (appProcess.pid != current && !TextUtils.isEmpty(appProcess.processName)
                                && appProcess.processName.startsWith(packageName)) {
                            ProcessKiller.killProcess(appProcess.pid);
                        }
                    }
                } catch (Throwable ignore) {
                }
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(MainSchedulers.get())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        if (triggerCleanup) {
                            ProcessKiller.cleanUp();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
    }
}
