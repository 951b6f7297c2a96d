/*
 * Picks the EGL framebuffer config for the GL surface. It prefers 24-bit depth with 8-bit stencil
 * and steps the depth down to 16, then 8, when nothing matches. When the GPU name read from
 * MainActivity.mGpuName starts with PowerVR, it first asks for a config that also supports OpenGL
 * ES 2. If no query matches, it scans the display's unfiltered config list for one with a stencil
 * buffer. OutputConfigData logs the chosen config's attributes when DebugLog.isDebug is set.
 */
package jp.jalrito.ubimemo;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MainChooser implements GLSurfaceView.EGLConfigChooser {

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		// Attribute/value pairs ended by EGL_NONE; index 1 holds the depth size and index 3 the
		// stencil size, and later steps overwrite both.
		int[] config_attribute = {
				EGL10.EGL_DEPTH_SIZE,24,
				EGL10.EGL_STENCIL_SIZE,8,
				EGL10.EGL_BUFFER_SIZE,16,
	            EGL10.EGL_NONE
		          };
		
    	int[] tmp_value =  new int[1];

		// Passing a null config array only counts the matches into tmp_value[0].
		egl.eglChooseConfig(display, config_attribute, null, 0, tmp_value);
		// On a device whose configs offer only 16-bit depth, the 24-bit count is 0, the 16-bit
		// query finds them, and the 8-bit query is skipped.
		if( tmp_value[0] < 1 ){		
			//DEPTH24の設定に失敗、DEPTH16へ
			config_attribute[1] = 16;   
			egl.eglChooseConfig(display, config_attribute, null, 0, tmp_value);
			if( tmp_value[0] < 1 ){
				//DEPTH16の設定に失敗、DEPTH8へ
				config_attribute[1] = 8;  
				egl.eglChooseConfig(display, config_attribute, null, 0, tmp_value);
			}
		}
		
		//PowerVR
		if(MainActivity.mGpuName != null && MainActivity.mGpuName.startsWith("PowerVR") ){
			DebugLog.w("OpenGL", "GPU PowerVR");
			
			// This query overwrites tmp_value, so the checks below use the PowerVR count.
			int[] pv_att ={
					EGL10.EGL_DEPTH_SIZE,24,
					EGL10.EGL_STENCIL_SIZE,8, 
					EGL10.EGL_BUFFER_SIZE,16,  
					EGL10.EGL_RENDERABLE_TYPE,EGL14.EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE
			};
			egl.eglChooseConfig(display, pv_att, null, 0, tmp_value);
			// Sized by the count the previous query wrote, then filled by a second query with the
			// same attributes.
			EGLConfig[] pv_conf = new EGLConfig[tmp_value[0]]; 
			egl.eglChooseConfig(display, pv_att, pv_conf, pv_conf.length, tmp_value); 
			if( tmp_value[0] >= 1 ){
				OutputConfigData(egl, display, pv_conf[0]);
				// Returns the first match in the order EGL lists them.
				return pv_conf[0];
			}
		}

		//マッチするConfigはない
		if( tmp_value[0] < 1 ){
			// Reached when the depth fallbacks found nothing, or on PowerVR when the ES 2 query
			// found nothing.
			int err_idx = -1;
			/*
			 * 取得可能なSTENCILBUFFERが発見されない場合の処理
			 */
			EGLConfig[] egl_configs = new EGLConfig[100];
			int[] num_config = new int[100];
			
			// eglGetConfigs reads at most 100 configs without filtering, so depth and stencil are
			// checked by hand below. Unused slots stay null and end the loop.
			egl.eglGetConfigs( display, egl_configs, 100, num_config);
			for(int i=0; i<egl_configs.length; i++ ){
				int[] value = new int[1] ;
				if(egl_configs[i] == null){
					break;
				}
				egl.eglGetConfigAttrib( display, egl_configs[i], EGL10.EGL_DEPTH_SIZE, value);
				// config_attribute is reused here as scratch space for this config's depth and
				// stencil sizes.
				config_attribute[1] = value[0];
				egl.eglGetConfigAttrib( display, egl_configs[i], EGL10.EGL_STENCIL_SIZE, value);
				config_attribute[3] = value[0];
				if(config_attribute[3] > 0 ){
					// Keeps the last config seen with any stencil bits, for use when no config
					// also passes the depth test below.
					err_idx = i;
				}
				
				DebugLog.w("OpenGL", "Config[" + i + "]:DEPTH=" + config_attribute[1] + ":STENCIL=" + config_attribute[3]);
				
				// Returns the first config with 1 to 23 depth bits and any stencil bits. For
				// example, depth 16 with stencil 8 is taken at once, while depth 24 with stencil 8
				// is only remembered in err_idx.
				if( ( config_attribute[1] > 0 ) && ( config_attribute[1] < 24 ) && ( config_attribute[3] > 0 ) ){
					return egl_configs[i];
				}
			}
			if( err_idx >= 0 ){
				OutputConfigData(egl, display, egl_configs[err_idx]);
				return egl_configs[err_idx];
			}
			DebugLog.w("OpenGL", "STENCIL Can not Use");
			
			// Reached when no listed config has stencil bits, so the first listed config is used.
			// If the display listed none, this slot is still null.
			return egl_configs[0];
		}
		
		// Only non-PowerVR devices reach this point, with tmp_value[0] at least 1 from the last
		// depth query; the matches are fetched and the first is returned.
		EGLConfig[] egl_configs = new EGLConfig[tmp_value[0]]; 
		egl.eglChooseConfig(display, config_attribute, egl_configs, egl_configs.length, tmp_value); 
		OutputConfigData(egl, display, egl_configs[0]);// デバッグ情報出力
		return egl_configs[0];
	}

	/**
	 * Logs each listed attribute of conf at verbose level, only when DebugLog.isDebug is set. Each
	 * query overwrites work[0], the only element read.
	 */
	protected void OutputConfigData(EGL10 egl, EGLDisplay display,
			EGLConfig conf) {
		/*
		 *デバッグ情報の出力
		 */
		if( DebugLog.isDebug ){

			int[] work =  new int[32];
			
			/*EGL_ALPHA_FORMAT : アルファコンポーネントを格納するための値*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_ALPHA_FORMAT, work); 
			DebugLog.v("OpenGL", "EGL_ALPHA_FORMAT:" + work[0]);
			
			/*EGL_ALPHA_MASK_SIZE : アルファマスクバッファのビット数*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_ALPHA_MASK_SIZE, work); 
			DebugLog.v("OpenGL", "EGL_ALPHA_MASK_SIZE:" + work[0]);
			
			/*EGL_ALPHA_SIZE : カラーバッファの各コンポーネントのビット数*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_ALPHA_SIZE, work);
			DebugLog.v("OpenGL", "EGL_ALPHA_SIZE:" + work[0]);

			/*EGL_BLUE_SIZE : カラーバッファの各コンポーネントのビット数*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_BLUE_SIZE, work);
			DebugLog.v("OpenGL", "EGL_BLUE_SIZE:" + work[0]);
			
			/*EGL_RED_SIZE : カラーバッファの各コンポーネントのビット数*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_RED_SIZE, work); 
			DebugLog.v("OpenGL", "EGL_RED_SIZE:" + work[0]);
	
			/*EGL_GREEN_SIZE : カラーバッファの各コンポーネントのビット数*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_GREEN_SIZE, work); 
			DebugLog.v("OpenGL", "EGL_GREEN_SIZE:" + work[0]);
			
			/*EGL_DEPTH_SIZE : デプスバッファのビット数*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_DEPTH_SIZE, work); 
			DebugLog.v("OpenGL", "EGL_DEPTH_SIZE:" + work[0]);
			
			/*EGL_BUFFER_SIZE : カラーバッファのビット数*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_BUFFER_SIZE, work); 
			DebugLog.v("OpenGL", "EGL_BUFFER_SIZE:" + work[0]);
			
			/*EGL_STENCIL_SIZE : ステンシルバッファのビット数*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_STENCIL_SIZE, work); 
			DebugLog.v("OpenGL", "EGL_STENCIL_SIZE:" + work[0]);
			
			/*EGL_LUMINANCE_SIZE : カラーバッファ内の輝度コンポーネントのビット数*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_LUMINANCE_SIZE, work); 
			DebugLog.v("OpenGL", "EGL_LUMINANCE_SIZE:" + work[0]);
			
			/*EGL_COLOR_BUFFER_TYPE : カラーバッファの解釈方法*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_COLOR_BUFFER_TYPE, work); 
			DebugLog.v("OpenGL", "EGL_COLOR_BUFFER_TYPE:" + work[0]);
			
			/*EGL_CONFIG_CAVEAT : 設定に関する注意事項を示す*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_CONFIG_CAVEAT, work); 
			DebugLog.v("OpenGL", "EGL_CONFIG_CAVEAT:" + work[0]);
			
			/*EGL_CONFIG_ID : 対応するフレームバッファ設定*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_CONFIG_ID, work); 
			DebugLog.v("OpenGL", "EGL_CONFIG_ID:" + work[0]);
			
			/*EGL_LEVEL : マルチレベルサーフェスのフレームバッファレベル*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_LEVEL, work); 
			DebugLog.v("OpenGL", "EGL_LEVEL:" + work[0]);
			
			/*EGL_MAX_PBUFFER_WIDTH : EGLピクセルバッファサーフェスの最大幅*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_MAX_PBUFFER_WIDTH, work); 
			DebugLog.v("OpenGL", "EGL_MAX_PBUFFER_WIDTH:" + work[0]);
			
			/*EGL_MAX_PBUFFER_HEIGHT : EGLピクセルバッファサーフェスの最大高さ*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_MAX_PBUFFER_HEIGHT, work); 
			DebugLog.v("OpenGL", "EGL_MAX_PBUFFER_HEIGHT:" + work[0]);
			
			/*EGL_MAX_PBUFFER_PIXELS : EGLピクセルバッファサーフェスの最大サイズ*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_MAX_PBUFFER_PIXELS, work); 
			DebugLog.v("OpenGL", "EGL_MAX_PBUFFER_PIXELS:" + work[0]);
			
			/*EGL_NATIVE_RENDERABLE : ネイティブAPIがレンダリングをサポートしているかどうか*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_NATIVE_RENDERABLE, work); 
			DebugLog.v("OpenGL", "EGL_NATIVE_RENDERABLE:" + work[0]);
			
			/*EGL_NATIVE_VISUAL_ID : NativePixMapと互換性のあるネイティブID*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_NATIVE_VISUAL_ID, work); 
			DebugLog.v("OpenGL", "EGL_NATIVE_VISUAL_ID:" + work[0]);
			
			/*EGL_NATIVE_VISUAL_TYPE : NativePixmapと互換性のあるネイティブタイプ*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_NATIVE_VISUAL_TYPE, work); 
			DebugLog.v("OpenGL", "EGL_NATIVE_VISUAL_TYPE:" + work[0]);
			
			/*EGL_RENDERABLE_TYPE : どのOpenGL ESバージョンがこのスレッド用にサポートされているか*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_RENDERABLE_TYPE, work); 
			DebugLog.v("OpenGL", "EGL_RENDERABLE_TYPE:" + work[0]);
			
			/*EGL_SAMPLE_BUFFERS : 各ピクセルに利用可能なマルチサンプルバッファ*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_SAMPLE_BUFFERS, work); 
			DebugLog.v("OpenGL", "EGL_SAMPLE_BUFFERS:" + work[0]);
			
			/*EGL_SAMPLES : ピクセルごとのサンプルの数*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_SAMPLES, work); 
			DebugLog.v("OpenGL", "EGL_SAMPLES:" + work[0]);
			
			/*EGL_SURFACE_TYPE : EGLサーフェスタイプ*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_SURFACE_TYPE, work); 
			DebugLog.v("OpenGL", "EGL_SURFACE_TYPE:" + work[0]);
			
			/*EGL_TRANSPARENT_TYPE : サーフェスの透過タイプ*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_TRANSPARENT_TYPE, work); 
			DebugLog.v("OpenGL", "EGL_TRANSPARENT_TYPE:" + work[0]);
			
			/*EGL_TRANSPARENT_RED_VALUE : スペシャルレッドの突出した解釈*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_TRANSPARENT_RED_VALUE, work); 
			DebugLog.v("OpenGL", "EGL_TRANSPARENT_RED_VALUE:" + work[0]);
			
			/*EGL_TRANSPARENT_GREEN_VALUE : スペシャルグリンの突出した解釈*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_TRANSPARENT_GREEN_VALUE, work); 
			DebugLog.v("OpenGL", "EGL_TRANSPARENT_GREEN_VALUE:" + work[0]);
			
			/*EGL_TRANSPARENT_BLUE_VALUE : スペシャルブルーの突出した解釈*/
			egl.eglGetConfigAttrib( display, conf, EGL10.EGL_TRANSPARENT_BLUE_VALUE, work); 
			DebugLog.v("OpenGL", "EGL_TRANSPARENT_BLUE_VALUE:" + work[0]);
			
		}
	}
}
