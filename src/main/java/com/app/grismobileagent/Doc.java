package com.app.grismobileagent;

/**
 * Document types: full names in the order of the document-type spinner (94, 7, 12, 44) and the
 * short names kept in nshap.doc_tipdocname (nchar(3)).
 */
public class Doc {

	static String[] DOCUMENT_NAMES = {"Заявка", "Приходный ордер", "Возврат", "Check In"};

	static String getShortName(int docType) {
		switch (docType) {
			case 94:  return "Зак";
			case 7:   return "ПКО";
			case 12:  return "Воз";
			case 44:  return "CI";
			case 99:  return "Ост";
			case 100: return "Анк";
		}
		return "";
	}
}
