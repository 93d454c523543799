/*
 * Declares no fields or methods, so it carries no data of its own.
 */
package ru.lorrorex.schoolwalletapi.api.data;

public class ArticleUpdateResponse {
}
