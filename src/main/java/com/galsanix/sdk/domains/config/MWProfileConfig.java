/*
 * Holds the settings for showing one profile in final fields: a token, a profile id, and tool bar
 * and measurement bar options. Instances come only from the nested Builder, whose build can be
 * called with any setter skipped.
 */
package com.galsanix.sdk.domains.config;

public class MWProfileConfig {
    private final MWToken token;
    private final String profileId;
    private final boolean withToolBar;
    private final String toolBarTitle;
    private final boolean withMeasurementBar;

    public String getProfileId() {
        return profileId;
    }

    public MWToken getToken() {
        return token;
    }

    public String getToolBarTitle() {
        return toolBarTitle;
    }

    public boolean isWithMeasurementBar() {
        return withMeasurementBar;
    }

    public boolean isWithToolBar() {
        return withToolBar;
    }

    /**
     * Private, so the only way to create a config is Builder.build. The parameter order puts the
     * title before the two flags, which differs from the field order.
     */
    private MWProfileConfig(MWToken token, String profileId,
                            String toolBarTitle, boolean withToolBar, boolean withMeasurementBar) {
        this.token = token;
        this.profileId = profileId;
        this.withToolBar = withToolBar;
        this.toolBarTitle = toolBarTitle;
        this.withMeasurementBar = withMeasurementBar;
    }

    public static class Builder {
        private String profileId;
        private MWToken token;
        /**
         * When no setter is called, both bars default to shown and the title to an empty string,
         * while profileId and token stay null.
         */
        private boolean withToolBar = true;
        private boolean withMeasurementBar = true;
        private String toolBarTitle = "";

        /**
         * Copies the builder's current values into a new config, so later setter calls on the same
         * builder do not change configs already built.
         */
        public MWProfileConfig build() {
            return new MWProfileConfig(token, profileId, toolBarTitle, withToolBar, withMeasurementBar);
        }

        public Builder profileId(String profileId) {
            this.profileId = profileId;
            return this;
        }

        public Builder token(MWToken token) {
            this.token = token;
            return this;
        }

        public Builder toolBarTitle(String title) {
            this.toolBarTitle = title;
            return this;
        }

        public Builder withMeasurementBar(boolean withMeasurementBar) {
            this.withMeasurementBar = withMeasurementBar;
            return this;
        }

        public Builder withToolBar(boolean withToolBar) {
            this.withToolBar = withToolBar;
            return this;
        }
    }


}
