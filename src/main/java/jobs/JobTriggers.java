/*
 * Static factory that passes a uri and flags unchanged to the JobInfo.TriggerContentUri
 * constructor.
 */
package jobs;

import android.app.job.JobInfo;
import android.net.Uri;

/**
 * Creates {@link JobInfo.TriggerContentUri} instances.
 */
public abstract class JobTriggers {

  public static JobInfo.TriggerContentUri createTriggerContentUri(Uri uri, int flags) {
    return new JobInfo.TriggerContentUri(uri, flags);
  }
}
