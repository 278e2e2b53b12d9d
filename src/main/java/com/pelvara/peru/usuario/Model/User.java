/*
 * A Firebase record mapped by DataSnapshot.getValue, which needs the no-argument constructor and
 * the getter/setter pairs. Any field missing from the record stays null; passenger records in the
 * tests have no placa or avatarperfil.
 */
package com.pelvara.peru.usuario.Model;

/**
 * A person's Firebase record: drivers under Chofer/&lt;id&gt;, passengers under Usuario/&lt;id&gt;.
 */
public class User {
    private String name, phone, placa, avatarperfil;

    public User() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getAvatarperfil() {
        return avatarperfil;
    }

    public void setAvatarperfil(String avatarperfil) {
        this.avatarperfil = avatarperfil;
    }
}
