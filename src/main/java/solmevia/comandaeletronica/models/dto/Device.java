/*
 * Holds a device record as a Gson-mapped object, with each field bound to the JSON key named in
 * @SerializedName and marked @Expose so Expose-only Gson instances include it; the nested operador
 * is mapped through its own Operador type.
 */
package solmevia.comandaeletronica.models.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Device {

    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("ip")
    @Expose
    private String ip;

    @SerializedName("tipo")
    @Expose
    private Integer tipo;

    /**
     * Mapped as a nested JSON object rather than an id, and left null when the key is missing or
     * null in the JSON.
     */
    @SerializedName("operador")
    @Expose
    private Operador operador;

    @SerializedName("serial")
    @Expose
    private String serial;

    @SerializedName("pdv_id")
    @Expose
    private Integer pdvId;

    @SerializedName("controle")
    @Expose
    private Integer controle;

    /**
     * empresaId is a primitive long, so unlike the boxed ids it reads as 0 rather than null when
     * empresa_id is absent.
     */
    @SerializedName("empresa_id")
    @Expose
    private long empresaId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getTipo() {
        return tipo;
    }

    public void setTipo(Integer tipo) {
        this.tipo = tipo;
    }

    public Operador getOperador() {
        return operador;
    }

    public void setOperador(Operador operador) {
        this.operador = operador;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Integer getPdvId() {
        return pdvId;
    }

    public void setPdvId(Integer pdvId) {
        this.pdvId = pdvId;
    }

    public Integer getControle() {
        return controle;
    }

    public void setControle(Integer controle) {
        this.controle = controle;
    }

    public long getEmpresaId() {
        return empresaId;
    }

    public void setEmpresaId(long empresaId) {
        this.empresaId = empresaId;
    }

}
