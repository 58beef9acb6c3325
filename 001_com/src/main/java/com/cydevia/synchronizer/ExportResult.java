package com.cydevia.synchronizer;

import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the status of the export xml file.
 */
public final class ExportResult {

    /**
     * Xml Validation Status.
     */
    public enum XMLValidationStatus {
        /** not validated.*/
        NOT_EXECUTED,
        /** Successful.*/
        SUCCESS,
        /** Error.*/
        FAILED
    }

    /**
     * Status of the export job.
     */
    @NotNull
    private IJobStatus jobStatus;

    /**
     * export location.
     */
    @NotNull
    private ILocation location;

    /**
     * xml validation status.
     */
    @NotNull
    private XMLValidationStatus validationStatus = XMLValidationStatus.NOT_EXECUTED;

    /**
     * Initializes a new instance of the {@link ExportResult} class.
     *
     * @param jobStatus the status object
     * @param location the location where the data was exported
     */
    public ExportResult(@NotNull IJobStatus jobStatus, @NotNull ILocation location) {
        // Job status and location are set only here, since no setters exist. Only the validation
        // status changes later, starting as NOT_EXECUTED.
        this.jobStatus = jobStatus;
        this.location = location;
    }

    /**
     * Gets the status of the export job.
     *
     * @return the export job status
     */
    @NotNull
    public IJobStatus getJobStatus() {
        return jobStatus;
    }

    /**
     * Gets the result of xml validation.
     *
     * @return the xml validation result
     */
    @NotNull
    public XMLValidationStatus getValidationStatus() {
        return validationStatus;
    }

    /**
     * Sets the validation status.
     * @param validationStatus the new validation status
     */
    public void setValidationStatus(@NotNull XMLValidationStatus validationStatus) {
        // Without a call here the result reports NOT_EXECUTED, which keeps an unvalidated export
        // distinct from SUCCESS or FAILED.
        this.validationStatus = validationStatus;
    }

    /**
     * gets the location where the data was exported.
     *
     * @return the location
     */
    @NotNull
    public ILocation getLocation() {
        return location;
    }

}
