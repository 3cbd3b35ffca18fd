/*
 * Carries one reserved product with its quantity and an upper limit, and moves between screens by
 * being flattened into a Parcel and rebuilt through CREATOR. The Parcel constructor must read the
 * six fields in exactly the order writeToParcel writes them, since a Parcel carries no field
 * names. A new field has to be added at the same position in both.
 */
package solmevia.comandaeletronica.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Produto de uma reserva (OcorrenciaReservaItem). Parcelable porque segue dentro da Reserva no
 * Intent das telas de reserva.
 */
public class ReservaItem implements Parcelable {

    private int idReserva;
    private int idReservaProduto;
    private int idProduto;
    private String descricaoProduto;
    private double quantidade;
    private double quantidadeMaximaPermitida;

    public ReservaItem() {
    }

    /**
     * A Parcel written with a different layout would shift every field read after the mismatch.
     */
    protected ReservaItem(Parcel in) {
        idReserva = in.readInt();
        idReservaProduto = in.readInt();
        idProduto = in.readInt();
        descricaoProduto = in.readString();
        quantidade = in.readDouble();
        quantidadeMaximaPermitida = in.readDouble();
    }

    public int getIDReserva() {
        return idReserva;
    }

    public void setIDReserva(int idReserva) {
        this.idReserva = idReserva;
    }

    public int getIDReservaProduto() {
        return idReservaProduto;
    }

    public void setIDReservaProduto(int idReservaProduto) {
        this.idReservaProduto = idReservaProduto;
    }

    public int getIDProduto() {
        return idProduto;
    }

    public void setIDProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public String getDescricaoProduto() {
        return descricaoProduto;
    }

    public void setDescricaoProduto(String descricaoProduto) {
        this.descricaoProduto = descricaoProduto;
    }

    public double getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
    }

    public double getQuantidadeMaximaPermitida() {
        return quantidadeMaximaPermitida;
    }

    public void setQuantidadeMaximaPermitida(double quantidadeMaximaPermitida) {
        this.quantidadeMaximaPermitida = quantidadeMaximaPermitida;
    }

    /**
     * Mesma regra de Produto.ValidarQuantidadeMaxima: um máximo zero (ou negativo) não limita.
     */
    public boolean ValidarQuantidadeMaxima(double quantidade) {
        // Example with a maximum of 5: quantity 5 passes and 6 fails; with a maximum of 0 any
        // quantity passes. The argument is checked, not the stored quantidade.
        return !(quantidadeMaximaPermitida > 0) || !(quantidade > quantidadeMaximaPermitida);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idReserva);
        dest.writeInt(idReservaProduto);
        dest.writeInt(idProduto);
        dest.writeString(descricaoProduto);
        dest.writeDouble(quantidade);
        dest.writeDouble(quantidadeMaximaPermitida);
    }

    /**
     * Android looks up this static field by name to unmarshal the class; newArray only allocates,
     * and its entries stay null.
     */
    public static final Creator<ReservaItem> CREATOR = new Creator<ReservaItem>() {
        @Override
        public ReservaItem createFromParcel(Parcel in) {
            return new ReservaItem(in);
        }

        @Override
        public ReservaItem[] newArray(int size) {
            return new ReservaItem[size];
        }
    };
}
