/*
 * Stand-in for the showcase overlay library (see MaterialShowcaseView): the settings a sequence gives each of its overlays.
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay;
    int maskColor = 0xDD000000;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setMaskColor(int color) {
        this.maskColor = color;
    }
}
