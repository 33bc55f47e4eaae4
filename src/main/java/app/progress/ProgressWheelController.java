/*
 * Holds appearance settings for a ProgressWheel and applies them to whichever wheel is attached.
 * The constructor derives defaults from resources. setBarColor and setWheel store their value and
 * then call updateWheel, which copies a setting to the wheel only where the wheel's current value
 * differs, and starts or stops spinning to match. Settings made before a wheel is attached are
 * applied once setWheel is called.
 */
package app.progress;

import android.content.Context;

import ir.co.quaberex.dastine.ColorIds;

import com.pnikosis.materialishprogress.ProgressWheel;

public class ProgressWheelController {
    private ProgressWheel wheel;
    private int circleRadius;
    private int barWidth;
    private int rimWidth;
    private int rimColor;
    private boolean spinning = true;
    private float spinSpeed = 0.75F;
    private int barColor;
    private boolean instantProgress;
    private float progress;

    public ProgressWheelController(Context context) {
        // The bar is one pixel wider than the common circle width dimension; for example, a 3 px
        // dimension gives a 4 px bar.
        this.barWidth = context.getResources().getDimensionPixelSize(DimenResIds.common_circle_width) + 1;
        this.barColor =  context.getResources().getColor(ColorIds.success_stroke_color);
        this.rimWidth = 0;
        this.rimColor = 0;
        this.instantProgress = false;
        this.progress = -1.0F;
        this.circleRadius = context.getResources().getDimensionPixelOffset(DimenResIds.progress_circle_radius);
    }

    // Pushes only the changed settings to the attached wheel
    private void updateWheel() {
        // With no wheel attached, settings are only stored, and a later setWheel pushes them all.
        if (this.wheel != null) {
            if (!this.spinning && this.wheel.isSpinning()) {
                this.wheel.stopSpinning();
            } else if (this.spinning && !this.wheel.isSpinning()) {
                this.wheel.spin();
            }

            // Each comparison is exact equality, so a setter runs only when the wheel's value
            // differs from the stored one.
            if (this.spinSpeed != this.wheel.getSpinSpeed()) {
                this.wheel.setSpinSpeed(this.spinSpeed);
            }

            if (this.barWidth != this.wheel.getBarWidth()) {
                this.wheel.setBarWidth(this.barWidth);
            }

            if (this.barColor != this.wheel.getBarColor()) {
                this.wheel.setBarColor(this.barColor);
            }

            if (this.rimWidth != this.wheel.getRimWidth()) {
                this.wheel.setRimWidth(this.rimWidth);
            }

            if (this.rimColor != this.wheel.getRimColor()) {
                this.wheel.setRimColor(this.rimColor);
            }
            if (this.progress != this.wheel.getProgress()) {
                // instantProgress chooses between setInstantProgress and setProgress; the
                // constructor sets it to false, so setProgress is used unless the field changes.
                if (this.instantProgress) {
                    this.wheel.setInstantProgress(this.progress);
                } else {
                    this.wheel.setProgress(this.progress);
                }
            }
            if (this.circleRadius != this.wheel.getCircleRadius()) {
                this.wheel.setCircleRadius(this.circleRadius);
            }

        }
    }

    public void setBarColor(int color){
        this.barColor = color;
        this.updateWheel();
    }

    public void setWheel(ProgressWheel wheel){
        this.wheel = wheel;
        this.updateWheel();
    }

}
