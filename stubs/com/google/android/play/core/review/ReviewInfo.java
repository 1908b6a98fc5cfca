/** Stand-in for Play In-App Review's ReviewInfo (no store app here). */
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
