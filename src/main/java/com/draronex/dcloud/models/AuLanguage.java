/*
 * A serializable model with no fields of its own.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class AuLanguage implements Serializable {
}
