/*
 * Only groups the ContentType enum of the two body formats the service can answer with.
 */
package ru.galtatra.protocol.http.content;

/**
 * Форматы тела HTTP ответа
 */
public class MIMEType {

	public enum ContentType {HTML, XML}
}
