/* Stand-in for the Facebook SDK's link share content. */
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
	private final String contentTitle;
	private final Uri contentUrl;

	private ShareLinkContent(Builder builder) {
		contentTitle = builder.contentTitle;
		contentUrl = builder.contentUrl;
	}

	public String getContentTitle() {
		return contentTitle;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}

	public static class Builder {
		private String contentTitle;
		private Uri contentUrl;

		public Builder setContentTitle(String title) {
			contentTitle = title;
			return this;
		}

		/**
		 * This stub drops the description; the Facebook SDK builder keeps it.
		 */
		public Builder setContentDescription(String description) {
			return this;
		}

		public Builder setContentUrl(Uri url) {
			contentUrl = url;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
