package com.calbeno.xm.sdk.surveymanagement.survey;

/**
 * Class for full screen survey activity exclusive to survey management
 */
public class SMFullScreenActivity extends SMBaseActivity {

    /**
     * Close the survey activity on done button clicked
     */
    @Override
    protected void onDoneClicked() {
        // The done button uses the same completed-or-aborted decision as the modal close button.
        closeRequested();
    }
}
