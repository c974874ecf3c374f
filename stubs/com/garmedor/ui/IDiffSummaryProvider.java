// Stand-in for the host application's provider of a diff summary for the status line.
package com.garmedor.ui;

/**
 * Provides the summary of a diff shown in the status line.
 */
public interface IDiffSummaryProvider {
}
