/*
 * Checks a client's legal age by parsing the birth date and comparing that date plus 18 years with
 * the current time. Each failure is reported as an Exception carrying a message.
 */
package solmevia.comandaeletronica.util;

import solmevia.comandaeletronica.models.EnumTipoPessoa;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * Only a natural person is checked: the birth date (dd/MM/yyyy) must be at least 18 years ago.
	 */
	public void verificarMaiorIdade(String dataNascimento, EnumTipoPessoa tipoPessoa) throws Exception {
		// A person who is not natural returns here, even with a null or empty date.
		if (tipoPessoa != EnumTipoPessoa.Fisica)
			return;

		if (dataNascimento == null || dataNascimento.trim().length() == 0)
			throw new Exception("Data de nascimento do cliente não informada!");

		Date nascimento;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			// Strict parsing rejects impossible dates, such as day 31 of a 30-day month, instead
			// of rolling them into the next month.
			sdf.setLenient(false);
			nascimento = sdf.parse(dataNascimento.trim());
		} catch (ParseException e) {
			throw new Exception("Data de nascimento do cliente inválida!");
		}

		Calendar maioridade = Calendar.getInstance();
		maioridade.setTime(nascimento);
		maioridade.add(Calendar.YEAR, 18);
		// after is strict and the birth date parses at midnight, so on the 18th birthday itself
		// the client already passes.
		if (maioridade.getTime().after(new Date()))
			throw new Exception("Cliente menor de idade!");
	}
}
