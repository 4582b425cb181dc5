/*
 * Replacement for the onboarder library (stubs/): one page of the intro, with colour resource ids.
 */
package com.cuneytayyildiz.onboarder;

public class OnboarderPage {

    String title;
    String description;
    int imageResourceId;
    int backgroundColor;
    int titleColor;
    int descriptionColor;
    boolean multilineDescriptionCentered;

    public static class Builder {
        private final OnboarderPage page = new OnboarderPage();

        public Builder title(String title) {
            page.title = title;
            return this;
        }

        public Builder description(String description) {
            page.description = description;
            return this;
        }

        public Builder imageResourceId(int imageResourceId) {
            page.imageResourceId = imageResourceId;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            page.backgroundColor = backgroundColor;
            return this;
        }

        public Builder titleColor(int titleColor) {
            page.titleColor = titleColor;
            return this;
        }

        public Builder descriptionColor(int descriptionColor) {
            page.descriptionColor = descriptionColor;
            return this;
        }

        public Builder multilineDescriptionCentered(boolean centered) {
            page.multilineDescriptionCentered = centered;
            return this;
        }

        public OnboarderPage build() {
            return page;
        }
    }
}
