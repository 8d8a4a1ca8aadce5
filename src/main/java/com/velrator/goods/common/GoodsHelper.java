/*
 * Declares an empty final helper class that has no fields or methods.
 */
package com.velrator.goods.common;

public final class GoodsHelper {
}
