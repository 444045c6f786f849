package com.ixdelin.mobile.module.common.models;

/**
 * The app's EventBus events. They are posted sticky and the subscribers read them with
 * getStickyEvent / removeStickyEvent.
 */
public class AMEvent {
    /** A member signed in. */
    public static class Logined {
    }

    /** The member signed out. */
    public static class LoginOut {
    }

    /** The member's orders changed. */
    public static class BCOrder {
    }

    /** A new home page visual config arrived. */
    public static class BCHomeUiConfig {
    }

    /** The location permission was refused or no fix came. */
    public static class LocateFail {
    }
}
