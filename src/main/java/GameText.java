/**
 * Holds the game's fixed on-screen text as two public static final arrays: helpText, four Spanish
 * help pages, and levelTitles, one String[] of caption lines per level plus a closing set. Nothing
 * here computes or changes state, so other code reads the arrays by index. Reordering, adding or
 * removing an entry shifts what every later index refers to, and for levelTitles that moves each
 * title onto a different level. A page's lines are kept as separate array elements, so a
 * three-element page draws one more line than a two-element one.
 */
public class GameText {
	public static final String[] helpText = {
			"Hace trescientos a\u00F1os, los vampiros rondaban la tierra, viviendo en las tinieblas y la obscuridad y aliment\u00E1ndose de los inocentes.~~Mucha gente viv\u00EDa aterrorizada por los vampiros y su l\u00EDder, el Conde Dr\u00E1cula. A \u00E9l lo mataron muchas veces pero siempre se levantaba de la muerte. Parec\u00EDa que Dr\u00E1cula era realmente inmortal.~~Finalmente, el Dr. Von J\u00E4ger ide\u00F3 un plan. Hab\u00EDa que desmembrarlo y sus restos deb\u00EDan ser escondidos, en secreto, en lugares lejanos. De tener \u00E9xito, los vampiros podr\u00EDan ser vencidos para siempre.~~As\u00ED fue, y la naci\u00F3n de los vampiros fue borrada de la faz de la tierra. Sin embargo, uno permaneci\u00F3 vivo, el heredero del Conde Dr\u00E1cula: \u00A1su hija Eva! Si ella pudiera recuperar todas las partes del cuerpo de Dr\u00E1cula y juntarlas, \u00E9l podr\u00EDa resucitar.  S\u00F3lo \u00E9l ten\u00EDa el poder de reconstruir la dinast\u00EDa de los vampiros...", //$NON-NLS-1$
			"Configuraci\u00F3n de la pantalla~~~Esquina superior izq. - Medidor de salud. A medida que Eva pierde su salud, el medidor pierde sangre.  Se vuelve a llenar cuando come.~~Esquina inferior der.- Medidor de armas. Muestra el n\u00FAmero de estacas que tiene Eva, o si ella puede morder a un enemigo.~~Aumentadores de poder~~Eva puede juntarlos para transformarse o acelerar temporalmente.~~Murci\u00E9lago - Controla el murci\u00E9lago hacia arriba, abajo, a la izquierda o derecha usando los controles direccionales est\u00E1ndar.~~S\u00FApervelocidad - Controles est\u00E1ndar, pero los enemigos andar\u00E1n m\u00E1s despacio.~~Vapor - Controles est\u00E1ndar. Eva se hace invisible para los personajes enemigos.",
			"4 / Teclado direccional izq. - Mueve a la izquierda.~~6 / Teclado direccional der. - Mueve a la derecha.~~2 / Teclado direccional arriba - Salta (Eva puede ser controlada en el medio de un salto con las teclas derecha e izquierda). Si Eva est\u00E1 parada junto a una escalera, pulsa 2 / Arriba para que suba.~~8 / Teclado direccional abajo  - Baja las escaleras.~~3 - Salto r\u00E1pido. Eva saltar\u00E1 en diagonal hacia arriba y a la derecha.~~5 / Dispara - Ataca. Si Eva tiene estacas, pulsa 5 / Dispara para que lance una. Si Eva est\u00E1 cerca de un cazador de vampiros, intentar\u00E1 atacar con un mordisco y recuperar algo de energ\u00EDa.",
			"2 / Teclado direccional izq. - Mueve a la izquierda.~~* / Teclado direccional der. - Mueve a la derecha.~~1 / Teclado direccional arriba - Salta (Eva puede ser controlada en el medio de un salto con las teclas derecha e izquierda). Si Eva est\u00E1 parada junto a una escalera, pulsa 1 / Arriba para que suba.~~3 / Teclado direccional abajo  - Baja las escaleras.~~0 - Salto r\u00E1pido. Eva saltar\u00E1 en diagonal hacia arriba y a la derecha.~~# / Dispara - Ataca. Si Eva tiene estacas, pulsa # / Dispara para que lance una. Si Eva est\u00E1 cerca de un cazador de vampiros, intentar\u00E1 atacar con un mordisco y recuperar algo de energ\u00EDa."}; //$NON-NLS-1$

	/**
	 * Index i holds the title of level i + 1, fifteen levels in all. Levels 4, 7, 10 and 13 begin
	 * with an empty string, giving three lines instead of two. The final entry holds the three
	 * closing pages after the last stage; paint state 43 unlocks the bonus on the third.
	 */
	public static final String[][] levelTitles = {
			{"第 1 关",
					"我要把你们统统的都吃掉.......",},
			{"第 2 关",
					"我要把你们统统的都吃掉.......",},
			{"第 3 关",
					"我要把你们统统的都吃掉.......",},
			{"",
					"第 4 关",
					"我要把你们统统的都吃掉.......",},
			{"第 5 关",
					"我要把你们统统的都吃掉.......",},
			{"第 6 关",
					"我要把你们统统的都吃掉.......",},
			{"",
					"第 7 关",
					"我要把你们统统的都吃掉.......",},
			{"第 8 关",
					"我要把你们统统的都吃掉.......",},
			{"第 9 关",
					"我要把你们统统的都吃掉.......",},
			{"",
					"第 10 关",
					"我要把你们统统的都吃掉.......",},
			{"第 11 关",
					"我要把你们统统的都吃掉.......",},
			{"第 12 关",
					"我要把你们统统的都吃掉.......",},
			{"",
					"第 13 关",
					"我要把你们统统的都吃掉.......",},
			{"第 14 关",
					"我要把你们统统的都吃掉.......",},
			{"第 15 关",
					"我要把你们统统的都吃掉.......",},
			{"......", "......", "......"
			},};
}
