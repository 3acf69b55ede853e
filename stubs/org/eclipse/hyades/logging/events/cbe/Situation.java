// Stand-in for the Common Base Event model, which no registry here serves: written from this project's callers.
package org.eclipse.hyades.logging.events.cbe;

/**
 * The situation that an event reports.
 */
public class Situation {

    /**
     * The category of the situation.
     */
    private String categoryName;

    /**
     * The reasoning scope of a report situation.
     */
    private String reasoningScope;

    /**
     * The report category of a report situation.
     */
    private String reportCategory;

    /**
     * Get the category of the situation.
     */
    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Set the category of the situation.
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Make this a report situation.
     */
    public void setReportSituation(String reasoningScope, String reportCategory) {
        this.reasoningScope = reasoningScope;
        this.reportCategory = reportCategory;
    }

    /**
     * Get the reasoning scope of the report situation.
     */
    public String getReasoningScope() {
        return reasoningScope;
    }

    /**
     * Get the report category of the report situation.
     */
    public String getReportCategory() {
        return reportCategory;
    }
}
