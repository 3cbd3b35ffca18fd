/*
 * Holds one reservation plus the comanda ids and numbers linked to it, and turns that state into
 * display values for a list row. The add methods append to the two comanda lists. The colour and
 * visibility getters read those lists and the table description, person count, payment count and
 * status, then pick a drawable or a View.GONE/VISIBLE flag. Instances cross activities as a
 * Parcelable, so writeToParcel and the Parcel constructor must handle the same fields in the same
 * order, or every later field is misread.
 */
package solmevia.comandaeletronica.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import solmevia.comandaeletronica.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reserva do dia (OcorrenciaReserva) lida por ReservaDB, com as comandas já vinculadas a ela.
 * Parcelable porque vai no Intent ("RESERVA") para a edição e a divisão da reserva.
 */
public class Reserva implements Parcelable {

    private int idReserva;
    private Date dataHoraReserva;
    private String responsavelNome;
    private String descricaoMesa;
    private boolean transporteProprio;
    /**
     * comStatus da comanda vinculada: 0 aberta, 1 paga, 2 cancelada.
     */
    private int status;
    private Cliente cliente;
    /**
     * Held as a double; only values above zero make the person count visible.
     */
    private double numeroPessoas;
    private int numeroPagamentos;
    /**
     * Only addIdComanda fills this list, and its size alone decides the green list colours.
     */
    private List<Integer> idsComanda = new ArrayList<Integer>();
    private List<String> numerosComanda = new ArrayList<String>();
    private List<ReservaItem> itensReserva = new ArrayList<ReservaItem>();

    public Reserva() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later read.
     */
    protected Reserva(Parcel in) {
        idReserva = in.readInt();
        long dt = in.readLong();
        // -1 is the marker writeToParcel uses for a null date, so a null date comes back as null.
        dataHoraReserva = dt == -1 ? null : new Date(dt);
        responsavelNome = in.readString();
        descricaoMesa = in.readString();
        // The boolean travels as an int, where 1 means true.
        transporteProprio = in.readInt() == 1;
        status = in.readInt();
        // Cliente goes through Java serialization, so it must stay Serializable.
        cliente = (Cliente) in.readSerializable();
        numeroPessoas = in.readDouble();
        numeroPagamentos = in.readInt();
        // readList appends into the list the field initialiser already created, which has run
        // before this body.
        in.readList(idsComanda, Integer.class.getClassLoader());
        in.readStringList(numerosComanda);
        in.readTypedList(itensReserva, ReservaItem.CREATOR);
    }

    public int getIdReserva() {
        return idReserva;
    }

    public void setIdReserva(int idReserva) {
        this.idReserva = idReserva;
    }

    public Date getDataHoraReserva() {
        return dataHoraReserva;
    }

    public void setDataHoraReserva(Date dataHoraReserva) {
        this.dataHoraReserva = dataHoraReserva;
    }

    public String getResponsavelNome() {
        return responsavelNome;
    }

    public void setResponsavelNome(String responsavelNome) {
        this.responsavelNome = responsavelNome;
    }

    public String getDescricaoMesa() {
        return descricaoMesa;
    }

    public void setDescricaoMesa(String descricaoMesa) {
        this.descricaoMesa = descricaoMesa;
    }

    public void setTransporteProprio(boolean transporteProprio) {
        this.transporteProprio = transporteProprio;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public double getNumeroPessoas() {
        return numeroPessoas;
    }

    public void setNumeroPessoas(double numeroPessoas) {
        this.numeroPessoas = numeroPessoas;
    }

    public void setNumeroPagamentos(int numeroPagamentos) {
        this.numeroPagamentos = numeroPagamentos;
    }

    public void addIdComanda(int idComanda) {
        idsComanda.add(idComanda);
    }

    public void addNumeroComanda(String numeroComanda) {
        numerosComanda.add(numeroComanda);
    }

    public List<ReservaItem> getItensReserva() {
        return itensReserva;
    }

    public void setItensReserva(List<ReservaItem> itensReserva) {
        this.itensReserva = itensReserva;
    }

    /**
     * Números das comandas vinculadas separados por vírgula, ex.: "15, 16(C)".
     */
    public String getNumeroComandasTexto() {
        // A separator goes only before the second and later items, so ["15", "16(C)"] gives "15,
        // 16(C)" and an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (String numero : numerosComanda) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(numero);
        }
        return sb.toString();
    }

    /**
     * Nome do cliente para a lista, indicando quando o grupo vem com transporte próprio.
     */
    public String getNomeClienteView() {
        // A null client or name falls back to "", so the row can read just " (Transporte
        // próprio)".
        String nome = cliente == null || cliente.getNome() == null ? "" : cliente.getNome();
        if (transporteProprio)
            nome = nome + " (Transporte próprio)";
        return nome;
    }

    /**
     * Linhas pares: verde quando já vinculada a comanda, destaque quando ainda está sem mesa.
     */
    public int getListColorPar() {
        // A linked comanda takes priority over a missing table, so a linked reservation with a
        // blank table still shows green.
        if (idsComanda.size() > 0)
            return R.drawable.selector1green;
        // Because of trim(), a whitespace-only description counts as no table.
        if (descricaoMesa == null || descricaoMesa.trim().length() == 0)
            return R.drawable.selector_reserva_sem_mesa1;
        return R.drawable.selector1;
    }

    /**
     * Applies the same rules as getListColorPar with the odd-row drawables; keep the two in step.
     */
    public int getListColorImpar() {
        if (idsComanda.size() > 0)
            return R.drawable.selector2green;
        if (descricaoMesa == null || descricaoMesa.trim().length() == 0)
            return R.drawable.selector_reserva_sem_mesa2;
        return R.drawable.selector2;
    }

    public int getResponsavelVisibility() {
        return responsavelNome == null || responsavelNome.trim().length() == 0 ? View.GONE : View.VISIBLE;
    }

    public int getNumeroPessoasVisibility() {
        return numeroPessoas > 0 ? View.VISIBLE : View.GONE;
    }

    public int getNumeroComandasVisibility() {
        return numerosComanda.size() > 0 ? View.VISIBLE : View.GONE;
    }

    /**
     * Ícone de comanda paga (comStatus 1).
     */
    public int getIconePagamentoComandaVisibility() {
        // Only status 1 shows the icon; 0 and 2 hide it.
        return status == 1 ? View.VISIBLE : View.GONE;
    }

    /**
     * Indica que a reserva tem pagamentos antecipados (OcorrenciaReservaPagamento).
     */
    public int getNumeroPagamentosVisibility() {
        return numeroPagamentos > 0 ? View.VISIBLE : View.GONE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idReserva);
        // A null date is written as -1, which the Parcel constructor reads back as null.
        dest.writeLong(dataHoraReserva == null ? -1 : dataHoraReserva.getTime());
        dest.writeString(responsavelNome);
        dest.writeString(descricaoMesa);
        dest.writeInt(transporteProprio ? 1 : 0);
        dest.writeInt(status);
        dest.writeSerializable(cliente);
        dest.writeDouble(numeroPessoas);
        dest.writeInt(numeroPagamentos);
        dest.writeList(idsComanda);
        dest.writeStringList(numerosComanda);
        dest.writeTypedList(itensReserva);
    }

    /**
     * Android looks up this static CREATOR to rebuild a Reserva from a Parcel through the
     * protected constructor.
     */
    public static final Creator<Reserva> CREATOR = new Creator<Reserva>() {
        @Override
        public Reserva createFromParcel(Parcel in) {
            return new Reserva(in);
        }

        @Override
        public Reserva[] newArray(int size) {
            return new Reserva[size];
        }
    };
}
