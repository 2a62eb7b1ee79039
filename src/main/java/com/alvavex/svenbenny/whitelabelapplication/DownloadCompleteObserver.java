/*
 * Forwards download outcomes to the application manager: completion calls onDownloadFinished with
 * true, and failure calls it with false. Progress, downloaded and updated events are ignored.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.mibkit.services.download.DownloadObserver;

/**
 * Tells the application manager when an issue download completes or fails.
 */
final class DownloadCompleteObserver implements DownloadObserver {
  final ApplicationManager owner;

  DownloadCompleteObserver(ApplicationManager owner) {
    this.owner = owner;
  }

  @Override
  public void onProgress(String issueUrl, long progress, long total) {
  }

  @Override
  public void onDownloaded(String issueUrl) {
  }

  @Override
  public void onUpdated(String issueUrl) {
  }

  @Override
  public void onCompleted(String issueUrl) {
    owner.onDownloadFinished(issueUrl, true);
  }

  @Override
  public void onFailed(String issueUrl, int errorCode) {
    // The error code is dropped, so onDownloadFinished sets each product with this content URL to
    // status 1 (not downloaded) for any failure.
    owner.onDownloadFinished(issueUrl, false);
  }
}
