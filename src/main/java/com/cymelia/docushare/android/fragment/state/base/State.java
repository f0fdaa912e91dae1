package com.cymelia.docushare.android.fragment.state.base;

import android.os.Bundle;

/**
 * Estado de un componente de un fragmento, que lee sus argumentos de un bundle, sobrevive cambios de configuración y
 * sigue el ciclo de vida onResume/onPause del fragmento.
 */
public interface State {

	/**
	 * Flag compartido entre estados durante onResume; indica que algún estado anterior no está listo.
	 */
	public static final String KEY_HAS_NOT_READY = "has_not_ready";

	/**
	 * Leer los valores de los argumentos del bundle para alterar el estado.
	 * 
	 * @param bundle
	 * @return boolean should this state be kept for next changes of arguments.
	 */
	boolean onCreate(Bundle bundle);

	/**
	 * Guardar estado del componente.
	 * 
	 * @param bundle
	 * @return bundle
	 */
	Bundle onSaveInstanceState(Bundle bundle);

	/**
	 * Llamar cuando el fragmento se reanuda; aquí se puede notificar a componentes conectados.
	 * 
	 * @param bundle
	 */
	void onResume(Bundle bundle);

	/**
	 * Llamar cuando el fragmento se pausa. No inicies operaciones ni notifiques a otros componentes.
	 * 
	 * @param bundle
	 */
	void onPause(Bundle bundle);

	/**
	 * Determina si el estado ya tiene sus datos listos.
	 * 
	 * @return
	 */
	boolean isReady();

	/**
	 * Inicia la carga de los datos del estado.
	 */
	void compute();

	/**
	 * Implementations re-read arguments and compute only when not ready.
	 */
	void change(Bundle bundle);

}
