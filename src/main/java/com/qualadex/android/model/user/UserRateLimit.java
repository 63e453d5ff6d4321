/*
 * Builds the Gson-annotated body that reports a user's credit state in a single exposed user
 * field. The constructor picks one of two payload subtypes from its reset flag. A reset payload
 * carries the balance, the update time and the reset time; an update payload carries only the
 * first two. Which subtype is chosen therefore decides which exposed keys the body holds.
 */
package com.qualadex.android.model.user;

import com.google.gson.annotations.Expose;
import com.qualadex.android.Debug;

/**
 * No member of this class changes user after the constructor, and the nested payload is private
 * with no getter, so each instance keeps the payload it was built with.
 */
public class UserRateLimit extends BaseSerializer {

    // ---------------------------------------------------------------------------------------------
    // region Data class
    // ---------------------------------------------------------------------------------------------

    public static class User extends BaseSerializer {
    }

    /**
     * Payload used when the rate limit has been reset: the same two fields as UserUpdate plus
     * credits_reset_at.
     */
    public static class UserReset extends User {

        // -----------------------------------------------------------------------------------------
        // region API parameters
        // -----------------------------------------------------------------------------------------

        @SuppressWarnings("FieldCanBeLocal")
        @Expose
        private int current_credits;

        @SuppressWarnings("FieldCanBeLocal")
        @Expose
        private long credits_updated_at;

        @SuppressWarnings("FieldCanBeLocal")
        @Expose
        private long credits_reset_at;

        // endregion

        // -----------------------------------------------------------------------------------------
        // region Setters
        // -----------------------------------------------------------------------------------------

        public static void setCurrentCredits(UserReset instance, int currentCredits) {
            // These static setters write the private field on the instance passed in; a null
            // instance throws NullPointerException.
            instance.current_credits = currentCredits;
        }

        public static void setCreditsUpdatedAt(UserReset instance, long creditsUpdatedAt) {
            instance.credits_updated_at = creditsUpdatedAt;
        }

        public static void setCreditsResetAt(UserReset instance, long creditsResetAt) {
            instance.credits_reset_at = creditsResetAt;
        }

        // endregion
    }

    /**
     * Payload for an ordinary credit change: only the current balance and the time it was updated,
     * with no reset time field at all.
     */
    public static class UserUpdate extends User {

        // -----------------------------------------------------------------------------------------
        // region API parameters
        // -----------------------------------------------------------------------------------------

        @SuppressWarnings("FieldCanBeLocal")
        @Expose
        private int current_credits;

        @SuppressWarnings("FieldCanBeLocal")
        @Expose
        private long credits_updated_at;

        // endregion

        // -----------------------------------------------------------------------------------------
        // region Setters
        // -----------------------------------------------------------------------------------------

        public static void setCurrentCredits(UserUpdate instance, int currentCredits) {
            instance.current_credits = currentCredits;
        }

        public static void setCreditsUpdatedAt(UserUpdate instance, long creditsUpdatedAt) {
            instance.credits_updated_at = creditsUpdatedAt;
        }

        // endregion
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region API parameters
    // ---------------------------------------------------------------------------------------------

    @Expose
    private final User user;

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region Constructor
    // ---------------------------------------------------------------------------------------------

    public UserRateLimit(boolean isRateLimitReset, int currentCredits, long creditsUpdatedAt, long creditsResetAt) {
        Debug.v("reset: %b, current_credits: %d, credits_updated_at: %s, credits_reset_at: %s", isRateLimitReset, currentCredits, creditsUpdatedAt, creditsResetAt);

        // Chooses the subtype, and creditsResetAt is dropped entirely when isRateLimitReset is
        // false. For example, (false, 5, 1000, 2000) yields a user with current_credits 5 and
        // credits_updated_at 1000 and no reset key. (true, 5, 1000, 2000) adds credits_reset_at
        // 2000.
        if (false == isRateLimitReset) {
            // Rate limit NOT reset.
            UserUpdate user = new UserUpdate();

            UserUpdate.setCurrentCredits(user, currentCredits);
            UserUpdate.setCreditsUpdatedAt(user, creditsUpdatedAt);

            // The final field is assigned in each branch, since it must be set exactly once before
            // the constructor returns.
            this.user = user;
        } else {
            // Rate limit reset.
            UserReset user = new UserReset();

            UserReset.setCurrentCredits(user, currentCredits);
            UserReset.setCreditsUpdatedAt(user, creditsUpdatedAt);
            UserReset.setCreditsResetAt(user, creditsResetAt);

            this.user = user;
        }
    }

    // endregion
}
