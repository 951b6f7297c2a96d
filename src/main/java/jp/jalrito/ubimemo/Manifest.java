/*
 * Defines the C2D_MESSAGE permission name under Manifest.permission, in the same shape as
 * Android's generated Manifest class.
 */
package jp.jalrito.ubimemo;

/**
 * GCMモジュール用マニフェスト定義クラス
 * Googleライブラリではなく
 * アプリ側に定義する必要がある
 */
public final class Manifest {
	public static final class permission {
		// アプリのパッケージ名と同じ名称を指定
		public static final String C2D_MESSAGE = "jp.jalrito.ubimemo.permission.C2D_MESSAGE";
	}
}
