/*
 * Carries only the id of the comment to delete, fixed at construction.
 */
package com.app.model.request;

/**
 * Deletes one of the caller's comments.
 */
public class DeleteCommentRequest {

	private long commentId;

	public DeleteCommentRequest(long commentId) {
		this.commentId = commentId;
	}

	public long getCommentId() {
		return commentId;
	}

}
