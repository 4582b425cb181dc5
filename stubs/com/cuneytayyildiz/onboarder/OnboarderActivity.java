/*
 * Replacement for the onboarder library (stubs/): shows the pages one at a time in the given
 * order, with a button that goes to the next page and, on the last page, carries the finish title
 * and calls onFinishButtonPressed. Its views are built in code.
 */
package com.cuneytayyildiz.onboarder;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public abstract class OnboarderActivity extends AppCompatActivity {

    private List<OnboarderPage> pages;
    private int current;
    private String finishButtonTitle = "Finish";
    private LinearLayout layout;
    private ImageView image;
    private TextView title, description;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        image = new ImageView(this);
        title = new TextView(this);
        title.setTextSize(24);
        description = new TextView(this);
        button = new Button(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current < pages.size() - 1) showPage(current + 1);
                else onFinishButtonPressed();
            }
        });
        layout.addView(image);
        layout.addView(title);
        layout.addView(description);
        layout.addView(button);
        setContentView(layout);
    }

    public void initOnboardingPages(List<OnboarderPage> pages) {
        this.pages = pages;
        showPage(0);
    }

    public void setFinishButtonTitle(String finishButtonTitle) {
        this.finishButtonTitle = finishButtonTitle;
    }

    public abstract void onFinishButtonPressed();

    private void showPage(int index) {
        current = index;
        OnboarderPage page = pages.get(index);
        layout.setBackgroundColor(ContextCompat.getColor(this, page.backgroundColor));
        image.setImageResource(page.imageResourceId);
        title.setText(page.title);
        title.setTextColor(ContextCompat.getColor(this, page.titleColor));
        description.setText(page.description);
        description.setTextColor(ContextCompat.getColor(this, page.descriptionColor));
        description.setGravity(page.multilineDescriptionCentered ? Gravity.CENTER : Gravity.START);
        button.setText(index == pages.size() - 1 ? finishButtonTitle : "Next");
    }
}
