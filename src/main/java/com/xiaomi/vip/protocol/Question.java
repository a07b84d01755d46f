/*
 * Quiz question bean holding the question text, feedback for right and wrong answers as text,
 * image URL and HTML URL, and the Option choices.
 */
package com.xiaomi.vip.protocol;

import java.util.Arrays;

public class Question implements IProtocol {

	public String questionId;			// 题目Id
	public String content;			// 题目的文字内容
	public String correctAnswerContent;			// 本题回答正确给用户的反馈文案
	public String wrongAnswerContent;			// 本题回答错误给用户的反馈文案
	public String correctAnswerImgUrl;			// 本题回答正确给用户的反馈图片
	public String wrongAnswerImgUrl;			// 本题回答错误给用户的反馈图片
	public String correctAnswerHtmlUrl;			// 本题回答正确给用户的反馈html5
	public String wrongAnswerHtmlUrl;			// 本题回答错误给用户的反馈html5
	public Option[] options;		// 选项

	/**
	 * Every text and URL field starts as an empty string, so a reader of an unfilled field gets ""
	 * rather than null; questionId and options stay null until set.
	 */
	public Question() {
		content = "";
		correctAnswerContent = "";
		wrongAnswerContent = "";
		correctAnswerImgUrl = "";
		wrongAnswerImgUrl = "";
		correctAnswerHtmlUrl = "";
		wrongAnswerHtmlUrl = "";
	}

	@Override
	public String toString() {
		return "Question{" +
				"questionId='" + questionId + '\'' +
				", content='" + content + '\'' +
				", correctAnswerContent='" + correctAnswerContent + '\'' +
				", wrongAnswerContent='" + wrongAnswerContent + '\'' +
				", correctAnswerImgUrl='" + correctAnswerImgUrl + '\'' +
				", wrongAnswerImgUrl='" + wrongAnswerImgUrl + '\'' +
				", correctAnswerHtmlUrl='" + correctAnswerHtmlUrl + '\'' +
				", wrongAnswerHtmlUrl='" + wrongAnswerHtmlUrl + '\'' +
				", options=" + Arrays.toString(options) +
				'}';
	}
}
