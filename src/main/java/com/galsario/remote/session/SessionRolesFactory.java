/*
 * Models what a remote session lets the local user do: a control capability and an audio flag,
 * each published through an Observable so listeners hear about changes. createRoles picks a
 * SessionRoles subclass from the server description. Each subclass's reset sets its starting
 * capability and audio state, and its applyControl maps a control toggle to a capability.
 * Observers attach through the roles object, which forwards them to its two observables.
 */
package com.galsario.remote.session;

import com.galsario.remote.bean.ServerBean;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionRolesFactory {

    private final static Logger logger = LoggerFactory.getLogger("ST-Session");

    public enum SessionRolesControlCap {
        DEFAULT_HOST_MODE,
        HOST_SHARING_W_CONTROL,
        HOST_SHARING_WO_CONTROL,
        AUDIENCE_W_CONTROL,
        AUDIOENCE_WO_CONTROL,
        RDP_MODE
    }

    public interface InputChangeObserver extends Observer {}

    public interface AudioChangeObserver extends Observer {}

    public static class RolesInputObservable extends Observable {

        /**
         * Stays null when built with the no-argument constructor until setControlCap is first
         * called.
         */
        private SessionRolesControlCap controlCap;

        public RolesInputObservable() {}

        public RolesInputObservable(SessionRolesControlCap cap) {
            controlCap = cap;
        }

        public void setControlCap(SessionRolesControlCap controlCap) {
            logger.debug("RolesInputChangeObservable::setRolesControlMode, mode=" + controlCap);
            // Observers are notified only when the capability actually changes; setting the same
            // value again is logged but sends nothing.
            if (this.controlCap != controlCap) {
                this.controlCap = controlCap;

                setChanged();
                notifyObservers(this.controlCap);
            }
        }

        public SessionRolesControlCap getControlCap() {
            return controlCap;
        }

        public void addInputObserver(InputChangeObserver observer) {
            addObserver(observer);
        }

        public synchronized void removeInputObserver(InputChangeObserver observer) {
            deleteObserver(observer);
        }

        @Override
        public synchronized void deleteObservers() {
            super.deleteObservers();
        }
    }

    public static class RolesAudioObservable extends Observable {

        private boolean enabled = false;

        public RolesAudioObservable() {}

        public RolesAudioObservable(boolean enabled) {
            this.enabled = enabled;
        }

        public void setAudioEnabled(boolean enabled) {
            logger.debug("RolesAudioChangeObservable::setRolesAudioMode, enable=" + enabled);
            this.enabled = enabled;

            // Unlike the input observable, this notifies on every call, even when the flag is
            // unchanged.
            setChanged();
            notifyObservers(this.enabled);
        }

        public void addAudioObserver(AudioChangeObserver observer) {
            addObserver(observer);
        }

        public synchronized void removeAudioObserver(AudioChangeObserver observer) {
            deleteObserver(observer);
        }

        @Override
        public synchronized void deleteObservers() {
            super.deleteObservers();
        }

    }

    /**
     * Starts with control off, audio off and a null control capability; callers get the role's
     * real starting state only after calling reset.
     */
    public static abstract class SessionRoles {

        protected boolean controlOn = false;
        protected boolean audioEnabled = false;

        protected RolesInputObservable inputObservable = new RolesInputObservable();
        protected RolesAudioObservable audioObservable = new RolesAudioObservable();

        public SessionRolesControlCap getControlCap() {
            // Falls back to DEFAULT_HOST_MODE only if the observable is null; before reset it
            // returns the observable's null capability.
            return inputObservable != null ? inputObservable.getControlCap() : SessionRolesControlCap.DEFAULT_HOST_MODE;
        }

        /**
         * setControlOn(false) triggers applyControl only if control was on, so a fresh object
         * stays at a null capability after this base reset.
         */
        public void reset() {
            setControlOn(false);
            setAudioMode(false);
        }

        public final void setAudioMode(boolean enable) {
            if (audioObservable != null) {
                audioObservable.setAudioEnabled(enable);
            }
            // The field is updated even when there is no observable, so audioEnabled always
            // reflects the last request.
            audioEnabled = enable;
        }

        public void addAudioObserver(AudioChangeObserver observer) {
            audioObservable.addAudioObserver(observer);
        }

        public synchronized void removeAudioObserver(AudioChangeObserver observer) {
            audioObservable.removeAudioObserver(observer);
        }

        public final void setControlOn(boolean controlOn) {
            // applyControl runs only on a real change, and this.controlOn still holds the old
            // value while it runs.
            if (this.controlOn != controlOn) {
                applyControl(controlOn);
            }
            this.controlOn = controlOn;
        }

        public void addInputObserver(InputChangeObserver observer) {
            inputObservable.addInputObserver(observer);
        }

        public synchronized void removeInputObserver(InputChangeObserver observer) {
            inputObservable.removeInputObserver(observer);
        }

        public synchronized void clearObservers() {
            inputObservable.deleteObservers();
            audioObservable.deleteObservers();
        }

        public boolean isHostSharing() {
            return false;
        }

        public boolean isSharingEnabled() {
            return true;
        }

        protected abstract void applyControl(boolean controlOn);
    }

    public static class AudienceRoles extends SessionRoles {

        @Override
        public void reset() {
            // Sets the field directly rather than through setControlOn, so applyControl is skipped
            // and the capability is set explicitly instead.
            controlOn = false;
            if (inputObservable != null)
                inputObservable.setControlCap(SessionRolesControlCap.AUDIOENCE_WO_CONTROL);
            setAudioMode(false);
        }

        @Override
        protected void applyControl(boolean controlOn) {
            if (inputObservable != null)
                inputObservable.setControlCap(controlOn ? SessionRolesControlCap.AUDIENCE_W_CONTROL : SessionRolesControlCap.AUDIOENCE_WO_CONTROL);
        }
    }

    public static class HostSharingRoles extends SessionRoles {

        @Override
        public void reset() {
            // Hosts start with control on; a later setControlOn(false) switches to
            // HOST_SHARING_WO_CONTROL.
            controlOn = true;
            if (inputObservable != null)
                inputObservable.setControlCap(SessionRolesControlCap.HOST_SHARING_W_CONTROL);
            setAudioMode(false);
        }

        @Override
        protected void applyControl(boolean controlOn)
        {
            if (inputObservable != null)
                inputObservable.setControlCap(controlOn ? SessionRolesControlCap.HOST_SHARING_W_CONTROL : SessionRolesControlCap.HOST_SHARING_WO_CONTROL);
        }

        @Override
        public boolean isHostSharing() {
            return true;
        }
    }

    public static class DefaultHostRoles extends SessionRoles {

        @Override
        public void reset() {
            // Reset uses DEFAULT_HOST_MODE, but any later control toggle moves to one of the
            // HOST_SHARING capabilities, so the default mode is only reachable again through
            // reset.
            controlOn = true;
            if (inputObservable != null)
                inputObservable.setControlCap(SessionRolesControlCap.DEFAULT_HOST_MODE);
            // Default hosts and RDP roles start with audio on; audience and host-sharing roles
            // start with it off.
            setAudioMode(true);
        }

        @Override
        protected void applyControl(boolean controlOn) {
            if (inputObservable != null)
                inputObservable.setControlCap(controlOn ? SessionRolesControlCap.HOST_SHARING_W_CONTROL : SessionRolesControlCap.HOST_SHARING_WO_CONTROL);
        }

        @Override
        public boolean isHostSharing() {
            return true;
        }

        @Override
        public boolean isSharingEnabled() {
            return false;
        }
    }

    public static class RdpRoles extends SessionRoles {

        @Override
        public void reset() {
            controlOn = true;
            if (inputObservable != null)
                inputObservable.setControlCap(SessionRolesControlCap.RDP_MODE);
            setAudioMode(true);
        }

        @Override
        protected void applyControl(boolean controlOn) {
            // The control flag is ignored here: RDP roles stay in RDP_MODE whether control is on
            // or off.
            if (inputObservable != null)
                inputObservable.setControlCap(SessionRolesControlCap.RDP_MODE);
        }

        @Override
        public boolean isHostSharing() {
            return false;
        }

        @Override
        public boolean isSharingEnabled() {
            return false;
        }
    }

    /**
     * Checks run in a fixed priority: an RDP type above zero wins, then a shared server gives an
     * audience, then meeting flags pick host sharing over the default host. Null input returns
     * null, and the result has not been reset yet.
     */
    public static SessionRoles createRoles(ServerBean input) {
        if (input == null) return null;

        if (input.getMacRDPType() > 0) {
            return new RdpRoles();
        }

        if (input.isShared()) {
            return new AudienceRoles();
        }
        else {
            // && binds tighter than ||, so this reads (supportMeeting && meeting) ||
            // requestMeeting; a server with isRequestMeeting true becomes HostSharingRoles even
            // without meeting support.
            if (input.isSupportMeeting() && input.isMeeting() || input.isRequestMeeting()) {
                return new HostSharingRoles();
            }
            else {
                return new DefaultHostRoles();
            }
        }
    }
}
