/*
 * Serializable holder of four string fields about a comment (content, commentNum, client phone and
 * date), exposed through plain getters and setters.
 */
package android.jiuliudaijia.model;

import java.io.Serializable;

public class Comment implements Serializable  {

	/**
	 * Fixed version id keeps previously serialized Comment objects readable while the field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = -8089739191829769578L;
	private String commentContent;
	private String commentNum;
	private String clientTel;
	private String commentDate;
	
	public String getCommentContent() {
		return commentContent;
	}
	public void setCommentContent(String commentContent) {
		this.commentContent = commentContent;
	}
	public String getCommentNum() {
		return commentNum;
	}
	public void setCommentNum(String commentNum) {
		this.commentNum = commentNum;
	}
	public String getClientTel() {
		return clientTel;
	}
	public void setClientTel(String clientTel) {
		this.clientTel = clientTel;
	}
	public String getCommentDate() {
		return commentDate;
	}
	public void setCommentDate(String commentDate) {
		this.commentDate = commentDate;
	}
	
}
