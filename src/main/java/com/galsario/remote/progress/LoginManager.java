/*
 * Tracks whether the user is signed in, through one shared LoginManager whose inner LoginState
 * supplies the STLoginState hooks. The login hook authenticates with an AuthTask built from the
 * device MAC and waits for its result. Unless sc is in use, it also requires the classroom feature
 * in the returned feature list. The logout and cancel hooks cancel that running task. Observers
 * added here hear each change as the state plus the old state, and error details are cleared after
 * each observer runs. The static checks read the singleton and treat a missing instance as not
 * logged in.
 */
package com.galsario.remote.progress;

import android.content.Context;

import com.galsario.remote.FeatureUtil;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.task.AuthTask;
import com.galsario.remote.fulong.task.FulongTask;
import com.galsario.remote.fulong.task.FulongTaskFuture;
import com.galsario.remote.fulong.xml.FulongFeatures;
import com.galsario.remote.policy.ProductPolicy;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.NetworkHelper;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages and controls User's login state including :
 * 1. checks its current login state.
 * 2. performs login.
 * 3. performs logout.
 *
 */
public class LoginManager {
    private final Logger logger = LoggerFactory.getLogger("ST-Main");

    /**
     * Stored in errCode when authentication succeeds but the returned feature list does not grant
     * the classroom feature, replacing the raw task result.
     */
    public static final int ERR_FEATURE_MISSING = 21;
    private static LoginManager instance;
    private Context context;
    private FulongSettings session;
    private LoginState loginState;
    private String loginName;

    /**
     * The manager is built on the first call only, so the context passed by any later call is
     * ignored.
     */
    public static synchronized LoginManager getInstance(Context context) {
        if (instance == null)
            instance = new LoginManager(context);
        return instance;
    }

    /**
     * The rules are checked in order: no instance gives true; an STA product gives false even when
     * not logged in; otherwise it gives true when Common demands login or the state is not
     * ST_LOGIN.
     */
    public static synchronized boolean needsLogin() {
        if (instance == null)
            return true;

        if (ProductPolicy.ProductPolicyHolder.isStaProduct())
            return false;

        return Common.isLoginRequired() || !instance.getLoginState().isState(STLoginState.State.ST_LOGIN);
    }

    public static synchronized boolean isLoggedIn() {
        if(instance == null)
            return false;

        return instance.getLoginState().isState(STLoginState.State.ST_LOGIN);
    }

    public String getLoginName() {
        return loginName;
    }

    private void setLoginName(String name) {
        logger.trace("name:{}", name);
        loginName = name;
    }

    /**
     * Public, so an object built directly here is separate from the singleton that getInstance,
     * needsLogin and isLoggedIn read.
     */
    public LoginManager(Context context) {
        this.loginState = new LoginState();
        this.session = RemoteApp.getFulongClientFrom(context);
        this.context = context;
    }

    /* Aliases of loginState interface */
    public void initialize() { loginState.initialize(); }
    public void login() { loginState.login(); }
    public void logout() { loginState.logout(); }
    public void cancelLogin() { loginState.cancelLogin(); }
    public STLoginState getLoginState() { return loginState; }
    /**
     * After this, the next getInstance builds a fresh manager; until then isLoggedIn returns false
     * and needsLogin returns true.
     */
    public void clearInstance() { instance = null; }

    /* Wrapper methods of LoginState */
    public void addObserver(LoginObserver observer) {
        loginState.addObserver(observer);
        observer.onLoginStateChanged(loginState, loginState.getState());
    }

    public void removeObserver(LoginObserver observer) {
        loginState.deleteObserver(observer);
    }

    /**
     * Login state class derived from STLoginState
     */
    public class LoginState extends STLoginState {
        /**
         * The latest AuthTask, kept so the logout and cancel hooks can cancel an authentication
         * that is still running.
         */
        private FulongTask task = null;

        /**
         * Read by observers through getErrCode and getErrMsg, and cleared by reset after each
         * observer callback.
         */
        private int errCode = 0;
        private String errMsg = "";


        /**
         * Clears the login name first, then waits on the AuthTask. It returns true only when the
         * result is 2 and, unless sc is in use, the classroom feature is also present.
         */
        @Override
        protected boolean isLoggedIn() {
            logger.trace("+");

            setLoginName(null);

            String LOCALMAC = "02:00:00:00:00:00";
            // Colons are stripped before the value goes to AuthTask, so "02:00:00:00:00:00"
            // becomes "020000000000".
            String mac = NetworkHelper.getMacAddress(context, LOCALMAC)
                    .replaceAll("[:]", "");

            task = new AuthTask(session, mac);
            FulongTaskFuture future = new FulongTaskFuture(task);
            // errCode keeps the raw await result unless the feature check below replaces it with
            // ERR_FEATURE_MISSING.
            errCode = future.await();
            boolean success;
            if (2 == future.await()) {
                // The login name is set as soon as the result is 2, so it stays set even when the
                // feature check then fails.
                setLoginName(session.getUsername());
                // Unless sc is used, the feature list must grant the classroom feature
                if (!Common.isUseSc(task.getSession().getContext())) {
                    FulongFeatures features = ((AuthTask) task).getFeatures();
                    boolean featureAvailable = false;
                    if (features != null && features.getFeatureList() != null) {
                        featureAvailable = FeatureUtil.hasClassroomFeature(features.getFeatureList());
                    }
                    if (!featureAvailable) {
                        errCode = ERR_FEATURE_MISSING;
                        success = false;
                    } else {
                        success = true;
                    }
                } else {
                    success = true;
                }
            } else {
                // Only the first error message is kept; when the task reports none, errMsg keeps
                // its earlier value until reset.
                if (task.getErrorMessages() != null) {
                    errMsg = task.getErrorMessages().get(0);
                }
                success = false;
            }
            logger.trace("- success:{} errCode:{} errStr:{}", success, errCode, errMsg);
            return success;
        }

        @Override
        protected boolean isLoggedOut() {
            logger.trace("+");
            if (task != null)
                task.cancel();
            setLoginName(null);
            logger.trace("-");
            return true;
        }

        @Override
        protected boolean isLoginCancelled() {
            logger.trace("+");
            if (task != null)
                task.cancel();
            setLoginName(null);
            logger.trace("-");
            return true;
        }

        public int getErrCode() { return errCode; }

        public String getErrMsg() { return errMsg; }

        public void reset() {
            errCode = 0;
            errMsg = "";
        }
    }

    /**
     * update casts the observable to LoginState and the data to STLoginState.State, so
     * notifications must carry the old state as data. Because reset runs after each callback, when
     * several observers are registered only the first one notified sees errCode and errMsg.
     */
    public static abstract class LoginObserver implements Observer {

        protected abstract void onLoginStateChanged(LoginState loginState, STLoginState.State old_state);

        @Override
        public void update(Observable observable, Object data) {
            LoginState loginState = (LoginState) observable;
            STLoginState.State old_state = (STLoginState.State) data;
            onLoginStateChanged(loginState, old_state);
            loginState.reset();
        }
    }
}
