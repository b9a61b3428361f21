/*
 * A plain bean for one FAQ entry, with getters and setters for the question, the answer and a
 * selected flag.
 */
package com.solberen.soda.models;

/**
 * One question and answer; selected means the answer is shown.
 */
public class FaqItem {
	private String question;
	private String answer;
	/**
	 * Defaults to false, so a new item starts with its answer hidden.
	 */
	private boolean selected;

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
