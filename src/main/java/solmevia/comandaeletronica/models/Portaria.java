/*
 * Decodes a comanda's status code into separate flags and uses them to decide whether check-in or
 * check-out may go ahead. The constructor keeps the raw status and calls popula to set the flags.
 * The two permit methods throw an Exception whose message is meant for the operator, and return
 * normally when the action is allowed.
 */
package solmevia.comandaeletronica.models;

public class Portaria {
	
	private boolean naoLocalizada;
	private boolean paga;
	private boolean bloqueada;
	private boolean cancelada;
	private boolean aberta;
	private boolean possuiConsumo;
	private int checkState;
	private long idComanda;
	private double valorTotal;
	private int status;

    public Portaria(int status, long idComanda, double valorTotal){
        this.idComanda = idComanda;
        this.valorTotal = valorTotal;
        this.status = status;
        popula(status);
    }

    /**
     * Subtracts the largest matching power of two until the code reaches zero, setting one flag
     * per step. For example, 21 = 16 + 4 + 1 sets aberta, bloqueada and naoLocalizada. A value of
     * 128 or more passes through the 64 branch again, and zero or negative leaves all flags false.
     */
    private void popula(int status){
	    while(status > 0){
	        if(status >= 64) { //7
                this.checkState = 1;
                status -= 64;
            }else if(status >= 32) { //6
                this.possuiConsumo = true;
                status -= 32;
            }else if(status >= 16) { //5
                this.aberta = true;
                status -= 16;
            }else if(status >= 8) { //4
                this.cancelada = true;
                status -= 8;
            }else if(status >= 4) { //3
                this.bloqueada = true;
                status -= 4;
            }else if(status >= 2) { //2
                this.paga = true;
                status -= 2;
            }else if(status >= 1) { //1
                this.naoLocalizada = true;
                status--;
            }
        }
    }

    public boolean isNaoLocalizada() {
        return naoLocalizada;
    }

    public boolean isPaga() {
        return paga;
    }

    public boolean isBloqueada() {
        return bloqueada;
    }

    public boolean isCancelada() {
        return cancelada;
    }

    public boolean isAberta() {
        return aberta;
    }

    public boolean isPossuiConsumo() {
        return possuiConsumo;
    }

    public int getCheckState() {
        return checkState;
    }

    public long getIdComanda() {
        return idComanda;
    }

    public double getValorTotal() {
        return valorTotal;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Blocked is checked first, so a blocked and open comanda reports the block. An open comanda
     * is refused, and every other combination returns normally.
     */
    public void permiteCheckIn() throws Exception{

        if (this.isBloqueada()){
            throw new Exception("Esta comanda está bloqueada! Contate a supervisão.");
        }else if (this.isAberta()) {
            throw new Exception("Comanda já está aberta! Contate a supervisão.");
        }else if ((this.isCancelada() || this.isPaga() || this.isNaoLocalizada())){
            return;
        }
    }

    /**
     * Blocked is refused first. An open comanda is refused only while it still has consumption, so
     * an open one without consumption may leave.
     */
    public void permiteCheckOut() throws Exception{

        if (this.isBloqueada()){
            throw new Exception("Esta comanda está bloqueada! Contate a supervisão.");
        }else if (this.isAberta()) {
            if(this.isPossuiConsumo()) {
                throw new Exception("Comanda possui consumo! Dirija-se ao caixa.");
            }
        }else if (this.isCancelada() || this.isPaga()){
            return;
        }
    }

}
